/*
 * Builds objects for requested classes by filling their constructor parameters from a dependency
 * graph, external service lookups, providers and scoped singletons. A request for a class marked
 * as singleton goes to the Singletons manager, which calls back into the inner SelfFactory to
 * build the instance once; any other class goes straight to SelfFactory. SelfFactory calls the
 * annotated constructor when one exists, after resolving the arcs of each type the graph lists
 * that also has one, and otherwise calls the no-argument constructor. Failures at optional or
 * multi-valued injection points are recorded in the shared InjectionFailures instead of stopping
 * construction.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.injector.Factory;
import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.injector.InjectionFailures;

/**
 * A class that knows how to instantiate objects in the presence of dependencies.
 */
class ServiceFactory implements Factory {

    private final ServiceLocator externals;
    private final InjectionFailures failures;
    private final DependencyGraph graph;
    private final ProviderLocator providers;
    /**
     * Builds instances without consulting Singletons for the requested type itself; it is the
     * factory Singletons uses to create missing singletons.
     */
    private final SelfFactory self;
    private final Singletons singletons;

    ServiceFactory(InjectionFailures failures, DependencyGraph graph, ProviderLocator providers, ServiceLocator externals, final Singletons.Builder singletons) {
        this.failures = failures;
        this.graph = graph;
        this.providers = providers;
        self = new SelfFactory();
        this.externals = externals;
        // Giving Singletons the inner factory, not this one, means a missing singleton is built
        // directly instead of re-entering newInstance, which would ask Singletons for the same
        // type again.
        this.singletons = singletons.factory(self).build();
    }

    @Override
    public <T> T newInstance(Class<T> type) {
        // Singleton types are served from, and cached in, this scope's manager; every other type
        // gets a new instance on each call.
        if (singletons.isSingleton(type)) {
            return type.cast(singletons.get(type));
        } else {
            return self.newInstance(type);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Injectables [graph=");
        builder.append(graph);
        builder.append(", providers=");
        builder.append(externals);
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the name of the scope in which this factory resides
     */
    String scopeName() {
        return singletons.scopeName();
    }

    /**
     * @return the singleton manager associated with this factory
     */
    Singletons singletons() {
        return singletons;
    }

    /**
     * @return all injection failures that occurred during satisfaction of dependencies
     */
    InjectionFailures injectionFailures() {
        return failures;
    }

    private Object defaultConstructor(Class<?> type) {
        try {
            // No setAccessible call is made here, so a constructor the caller cannot access fails
            // with IllegalAccessException, reported as an instantiation error.
            return type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalArgumentException | IllegalAccessException | InvocationTargetException
            | NoSuchMethodException | SecurityException e) {
            throw DependencyInjectionException.instantationError(type, e);
        }
    }

    /**
     * A null result lets the caller's required check report a missing provider.
     */
    private Object first(List<Object> instances) {
        if (instances == null || instances.isEmpty()) {
            return null;
        } else {
            return instances.get(0);
        }
    }

    private boolean hasAnnotatedConstructor(Class<?> type) {
        return DependencyGraph.annotatedConstructor(type) != null;
    }

    private Object instantiate(Class<?> type) {
        // Resolution covers every type the graph lists for this type, so transitive dependencies
        // are built before the constructor arguments are picked from the map.
        Map<Dependency, Object> resolved = resolveDependencies(type, externals);
        return instantiate(type, DependencyGraph.annotatedConstructor(type), resolved);
    }

    private Object instantiate(Class<?> type, Constructor<?> constructor, Map<Dependency, Object> dependencies) {
        // Arguments are matched by position: the i-th dependency from the graph fills the i-th
        // constructor parameter, so the graph's order must follow the parameter order of the
        // annotated constructor.
        Dependency[] constructorDependencies = graph.constructorDependencies(type);
        Object[] args = new Object[constructorDependencies.length];

        for (int i = 0; i < constructorDependencies.length; i++) {
            Dependency dependency = constructorDependencies[i];
            args[i] = dependencies.get(dependency);

            // A null argument is passed only when the parameter's annotations classify it as
            // something other than REQUIRED; for example an optional parameter with no provider
            // receives null.
            if (args[i] == null && required(constructor, i)) {
                throw MissingDependencyException.noProvider(type.getName(), dependency.type(), dependency.constraints());
            }
        }

        return invoke(constructor, args);
    }

    private Object invoke(Constructor<?> constructor, Object... args) {
        // Lets non-public annotated constructors be invoked.
        constructor.setAccessible(true);

        try {
            return constructor.newInstance(args);
        } catch (IllegalArgumentException e) {
            throw DependencyInjectionException.illegalArgument(constructor, e);
        } catch (InstantiationException e) {
            throw DependencyInjectionException.instantationError(constructor.getDeclaringClass(), e);
        } catch (IllegalAccessException e) {
            throw DependencyInjectionException.illegalAccess(constructor, e);
        } catch (InvocationTargetException e) {
            // Any exception thrown by the constructor body arrives wrapped in
            // InvocationTargetException.
            throw DependencyInjectionException.invocationError(constructor, e);
        }
    }

    private boolean required(Constructor<?> constructor, int argIndex) {
        // Uses only the annotations on the parameter at argIndex.
        Annotation[] annotations = constructor.getParameterAnnotations()[argIndex];
        InjectionClassifier.InjectionKind kind = graph.classifyInjectionSite(annotations);
        return InjectionClassifier.InjectionKind.REQUIRED == kind;
    }

    /**
     * Resolved values go into one map keyed by Dependency, shared across all types of the call, so
     * an arc whose Dependency already holds a non-null value reuses it and a dependency shared by
     * several types is built once per call.
     */
    private final Map<Dependency, Object> resolveDependencies(Class<?> type, ServiceLocator externals) {
        Map<Dependency, Object> resolved = new HashMap<>();
        Iterable<TypeDependencies> allDependencies = graph.allDependencies(type);

        for (TypeDependencies dependenciesForType : allDependencies) {
            Class<?> dependencyType = dependenciesForType.type();

            // Types without an annotated constructor are built through their no-argument
            // constructor, so their arcs are not resolved.
            if (hasAnnotatedConstructor(dependencyType)) {
                for (DependencyArc arc : dependenciesForType.arcs()) {
                    Object target = resolved.get(arc.dependency());

                    if (target == null) {
                        // An arc that is not already resolved must be resolved now. Its implementations
                        // are listed in preference order and the first match terminates the search,
                        // unless multiple instances of this dependency are supported.
                        if (arc.viaProvider()) {
                            // Provider arcs receive a provider object looked up by type and
                            // constraints instead of an instance.
                            target = providers.provider(arc.dependency().type(), arc.constraints());
                        } else {
                            List<Object> instances = new ArrayList<>();

                            // First resolve any instances externally, because these take precedence over dynamic instantiation
                            Iterable<?> externs = resolveExternals(externals, arc);

                            // acquireAll may return null, meaning no external instances.
                            if (externs != null) {
                                for (Object extern : externs) {
                                    instances.add(extern);
                                }
                            }

                            // Search the implementations until the end of the list is hit or the
                            // desired number of instances has been found

                            Iterator<Class<?>> implementations = arc.implementations().iterator();

                            // The loop stops when implementations run out or, for single-valued
                            // arcs, once one instance is held; for example with one external
                            // instance and a single-valued arc, finished is already true and no
                            // implementation is tried, while a multiple arc tries every
                            // implementation.
                            for (boolean finished = !implementations.hasNext() || (instances.size() > 0 && !arc.hasMultiple());
                                !finished; finished = !implementations.hasNext() || (instances.size() > 0 && !arc.hasMultiple())) {
                                Class<?> provider = implementations.next();
                                Object instance = null;

                                try {
                                    // An implementation that is the requested type itself and is
                                    // absent from the graph means no concrete implementation is
                                    // known.
                                    if (provider == arc.dependency().type() && !graph.contains(provider)) {
                                        throw MissingDependencyException.noProvider(dependencyType.getName(), arc.dependency().type(),
                                            arc.constraints());
                                    }
                                    // Singleton implementations come from the scope cache and are
                                    // shared; other implementations are built fresh through the
                                    // inner factory.
                                    if (singletons.isSingleton(provider)) {
                                        instance = singletons.get(provider);
                                    } else {
                                        instance = self.newInstance(provider);
                                    }
                                } catch (DependencyInjectionException e) {
                                    // Multiple arcs record the failure and try the next
                                    // implementation; single arcs rethrow when required, otherwise
                                    // record it and move on.
                                    if (arc.hasMultiple()) {
                                        // never terminate early for multi-injection
                                        failures.multipleInjectionFailed(arc.type(), provider, e);
                                    } else {
                                        // rethrow single-injection failure for required args
                                        if (arc.isRequired()) {
                                            throw e;
                                        }

                                        failures.optionalInjectionFailed(arc.type(), provider, e);
                                    }
                                }

                                if (instance != null) {
                                    instances.add(instance);
                                }
                            }

                            // Multiple arcs always receive a list, possibly empty, so the required
                            // check below never fires for them; single arcs receive the first
                            // instance, with external instances ahead of built ones.
                            if (arc.hasMultiple()) {
                                target = instances;
                            } else {
                                target = first(instances);
                            }
                        }
                    }

                    if (target == null && arc.isRequired()) {
                        throw MissingDependencyException.noProvider(dependencyType.getName(), arc.dependency().type(), arc.dependency().constraints());
                    }

                    // A null target is stored too, so a later arc with the same Dependency finds
                    // null and resolves it again.
                    resolved.put(arc.dependency(), target);
                }
            }
        }

        return resolved;
    }

    private Iterable<?> resolveExternals(ServiceLocator externals, DependencyArc arc) {
        // Uses the two-argument lookup, leaving the treatment of missing dependencies to the
        // locator.
        return externals.acquireAll(arc.dependency().type(), arc.constraints());
    }

    private final class SelfFactory implements Factory {

        @Override
        public <T> T newInstance(Class<T> type) {
            // The singleton check is skipped for the requested type itself, which keeps Singletons
            // from calling back into itself while creating one.
            if (hasAnnotatedConstructor(type)) {
                return type.cast(instantiate(type));
            } else {
                return type.cast(defaultConstructor(type));
            }
        }

    }
}
