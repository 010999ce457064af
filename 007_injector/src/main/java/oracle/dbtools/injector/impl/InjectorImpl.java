/*
 * Resolves service requests for one injection scope by merging externally registered instances
 * with providers built from a dependency graph. Each lookup takes the external matches first, then
 * asks ServiceChooser for graph providers in priority order and has ServiceFactory instantiate
 * each one. Results keep that order and drop duplicates. The nested Builder collects graph types,
 * external instances, singleton settings and a close hook, and can be seeded from an existing
 * injector. SelfServices is registered as an external, so components can reach this injector
 * through narrower interfaces.
 */
package oracle.dbtools.injector.impl;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.injector.ConstrainedProvider;
import oracle.dbtools.injector.Dependencies;
import oracle.dbtools.injector.Factory;
import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InjectionFailures;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.ProviderDescriptorFactory;

class InjectorImpl implements Injector {

	/**
	 * The externals are rebuilt with self added under ServiceLocator, Dependencies and Factory;
	 * self is already set here because field initializers run before the constructor body.
	 */
	private InjectorImpl(final InjectionFailures injectionFailures, final DependencyGraph graph,
			final ExternalProviders externals, final Singletons.Builder singletons, final Runnable onClose) {
		this.graph = graph;
		this.chooser = new ServiceChooser(graph);

		// Expose this injector's own services through the self proxy.
		this.externals = ExternalProviders.builder(externals).set(ServiceLocator.class, self).set(Dependencies.class, self)
				.set(Factory.class, self).build();
		// Providers that the factory hands out resolve through this injector, so they see both
		// externals and graph services.
		ProviderLocator providerLocator = new ProviderLocatorImpl(this);
		// Created only after externals is reassigned, so the factory sees the three self entries.
		this.factory = new ServiceFactory(injectionFailures,
				this.graph, providerLocator, this.externals, singletons);
		this.onClose = onClose;
	}

	@Override
	public <T> T acquire(final Class<T> service) {
		return acquire(service, InjectionConstraint.NO_CONSTRAINTS);
	}

	/**
	 * Class.cast on a primitive class such as int.class rejects every value, so the cast goes
	 * through the boxed class, Integer.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T acquire(final Class<T> service, final InjectionConstraint constraints) {
		// Every matching graph provider is instantiated, though only the first result is used;
		// with the flag false, a missing dependency in any of them throws even when an external
		// already matched.
		final Iterable<T> all = _acquireAll(service, constraints, false);
		// An external instance comes first when one exists, else the highest-priority graph
		// provider.
		final Object impl = __Iterables.first(all);
		if (impl == null) {
			throw MissingDependencyException.noProvider(null, service, constraints);
		}
		// a primitive type holds its boxed value
		return (T) (service.isPrimitive() ? __PrimitiveTypes.box(service) : service).cast(impl);
	}

	@Override
	public <T> Iterable<T> acquireAll(final Class<T> service, final InjectionConstraint constraints) {
		return acquireAll(service, constraints, false);
	}

	@Override
	public <T> Iterable<T> acquireAll(final Class<T> type, final InjectionConstraint constraints, final boolean ignoreMissingDependencies) {
		return _acquireAll(type, constraints, ignoreMissingDependencies);
	}

	@Override
	public boolean canProvide(final Class<?> type, final InjectionConstraint constraints) {
		// The graph is consulted only when no external registration matches.
		boolean provides = externals.canProvide(type, constraints);
		if (!provides) {
			provides = graph.canProvide(type, constraints);
		}
		return provides;
	}

	@Override
	public void close() throws IOException {
		// If closing the externals throws IOException, the onClose hook does not run.
		externals.close();
		if (onClose != null) {
			onClose.run();
		}
	}

	public String dump() {
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append("\n");
		b.append(externals);
		b.append("\n");
		b.append(graph);
		b.append("\n");
		b.append(factory);
		return b.toString();
	}

	@Override
	public InjectorImpl.Builder extend() {
		// The builder starts from this injector's graph, externals, failure handler and close
		// hook, records this injector as parent and extends its singletons; modify does the same
		// with no parent and modified singletons.
		return new InjectorImpl.Builder(this, true);
	}

	@Override
	public InjectorImpl.Builder modify() {
		return new InjectorImpl.Builder(this, false);
	}

	@Override
	public String name() {
		return factory.scopeName();
	}

	@Override
	public <T> T newInstance(final Class<T> type) {
		return factory.newInstance(type);
	}

	@Override
	public Iterable<Class<?>> providers(final Class<?> type) {
		// Keeps only graph providers whose required single-valued external dependencies the
		// externals can supply; each rejected class is logged at FINEST with its failing arcs.
		List<Class<?>> providers = new ArrayList<Class<?>>();
		for (final Class<?> implementation : graph.providers(type)) {
			Collection<DependencyArc> unresolved = unresolved(implementation);
			if (unresolved.isEmpty()) {
				providers.add(implementation);
			} else {
				String scopeName = factory.scopeName();
				InjectorLog.log().finest("Ignoring: " + implementation.getName() + " due to missing dependencies: " + unresolved + " in scope: "
							+ scopeName);
			}
		}
		return providers;
	}

	@Override
	public <T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(final Class<T> type) {
		// Only external registrations are listed here.
		return externals.providersByConstraint(type);
	}

	@Override
	public String toString() {
		return name();
	}
	

	private <T> Iterable<T> _acquireAll(final Class<T> service, final InjectionConstraint constraints,
			final boolean ignoreMissingDependencies) {
		// LinkedHashSet puts externals ahead of graph instances, keeps the chooser's priority
		// order and drops any instance equal to one already collected; a null from the factory
		// adds nothing.
		final Set<T> all = new LinkedHashSet<T>();
		final Iterable<T> externals = this.externals.acquireAll(service, constraints);
		for (final T external : externals) {
			all.add(external);
		}
		final Iterable<Class<?>> matches = chooser.choose(service, constraints);
		for (final Class<?> provider : matches) {
			try {
				final Object impl = factory.newInstance(provider);
				if (null != impl) {
					all.add(service.cast(impl));
				}
			} catch (final MissingDependencyException e) {
				// With the flag set, a provider whose dependencies cannot be met is logged and
				// skipped; otherwise the first such failure aborts the whole lookup.
				if (ignoreMissingDependencies) {
				    InjectorLog.log().finest(e);
				} else {
					throw e;
				}
			}
		}
		return all;
	}

	private Collection<DependencyArc> unresolved(final Class<?> type) {
		final Set<DependencyArc> unresolved = new LinkedHashSet<>();
		final Iterable<TypeDependencies> allDependencies = graph.allDependencies(type);
		for (final TypeDependencies dependenciesForType : allDependencies) {
			for (final DependencyArc arc : dependenciesForType.arcs()) {
				// Optional, multiple-valued and non-external arcs are not checked here.
				if (arc.isRequired() && !arc.hasMultiple() && arc.external()) {
					final boolean resolved = externals.canProvide(arc.dependency().type(), arc.constraints());
					if (!resolved) {
						unresolved.add(arc);
						// The break ends the scan for this TypeDependencies only, so the result
						// holds at most one arc per entry.
						break;
					}
				}
			}
		}
		return unresolved;
	}

	final DependencyGraph graph;
	private final ServiceChooser chooser;
	private final ExternalProviders externals;
	private final ServiceFactory factory;

	public static InjectorImpl.Builder builder(final String scopeName) {
		return new InjectorImpl.Builder(scopeName).injectionFailures(InjectorLog.failures());
	}

	/**
	 * The one adapter object registered for all three self service types.
	 */
	private final SelfServices self = new SelfServices();

	/**
	 * Run by close() after the externals are closed; null means no hook.
	 */
	private final Runnable onClose;

	/**
	 * Collects configuration in place and returns itself from each call; build() turns the graph
	 * and externals builders into a new injector.
	 */
	static class Builder implements Injector.Builder {

		private Builder(final DependencyGraph.Builder graph, final InjectionFailures injectionFailures,
				final Runnable onClose, final Injector parent,
				final ExternalProviders.Builder providers, final Singletons.Builder singletons) {
			this.graph = graph;
			this.injectionFailures = injectionFailures;
			this.onClose = onClose;
			this.parent = parent;
			this.providers = providers;
			this.singletons = singletons;
		}

		/**
		 * With extend, the existing injector becomes parent and its singletons are extended;
		 * otherwise parent stays null and the singletons are modified.
		 */
		private Builder(final InjectorImpl existing, final boolean extend) {
			this(existing.graph.modify(), 
					existing.factory.injectionFailures(),
					existing.onClose, 
					extend ? existing : null,
					existing.externals.modify(), 
					extend ? existing.factory.singletons().extend()
							: existing.factory.singletons().modify());
		}

		/**
		 * Fresh state: empty graph and externals, the logging failure handler, no close hook or
		 * parent, and singletons carrying the scope name.
		 */
		private Builder(final String name) {
			this(DependencyGraph.builder(),
					InjectorLog.failures(),
					null,
					null, ExternalProviders.builder(), Singletons.builder(name));
		}

		@Override
		public InjectorImpl.Builder add(final Class<?> type) {
			// Interfaces, abstract classes and classes already in the graph are not added, but
			// their constant fields are still scanned, so an interface can still contribute
			// constant instances.
			if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && !graph.contains(type)) {
				graph.add(type);
			}
			for (final Field field : __Reflections.constantFields(type)) {
				add(field);
			}
			return this;
		}

		@Override
		public InjectorImpl.Builder add(final Class<?> provides, final Object impl, final InjectionConstraint constraints) {
			providers.add(provides, impl, constraints);
			return this;
		}

		@Override
		public InjectorImpl.Builder add(final Iterable<Class<?>> providerTypes) {
			for (final Class<?> providerType : providerTypes) {
				add(providerType);
			}
			return this;
		}

		@Override
		public InjectorImpl build() {
			// The singletons builder is handed over unbuilt, to the factory.
			final DependencyGraph graph = this.graph.build();
			final ExternalProviders providers = this.providers.build();
			return new InjectorImpl(injectionFailures, graph, providers, singletons, onClose);
		}

		public InjectorImpl build(final String scopeName) throws CyclicDependencyException {
			return name(scopeName).build();
		}

		@Override
		public InjectorImpl.Builder ignore(final Class<?> serviceType) {
			// Drops the type from both the graph and the externals; remove touches only the graph.
			graph.ignore(serviceType);
			providers.remove(serviceType);
			return this;
		}

		@Override
		public InjectorImpl.Builder injectionClassifier(final InjectionClassifier injectionClassifier) {
			graph.injectionClassifier(injectionClassifier);
			return this;
		}

		@Override
		public InjectorImpl.Builder injectionFailures(final InjectionFailures injectionFailures) {
			this.injectionFailures = injectionFailures;
			return this;
		}

		@Override
		public InjectorImpl.Builder name(final String name) {
			singletons.name(name);
			return this;
		}

		@Override
		public InjectorImpl.Builder named(final Map<String, Object> namedAttributes) {
			// Each value is registered under its runtime class with a name constraint, so {"port":
			// 8080} becomes a set of Integer.class constrained by the name "port".
			for (final Map.Entry<String, Object> attribute : namedAttributes.entrySet()) {
				final String name = attribute.getKey();
				final InjectionConstraint constraint = InjectionConstraintImpl.builder().named(name).build();
				Object value = attribute.getValue();
				set(value.getClass(), value, constraint);
			}
			return this;
		}

		@Override
		public InjectorImpl.Builder onClose(final Runnable onClose) {
			this.onClose = onClose;
			return this;
		}

		@Override
		public Injector parent() {
			return parent;
		}

		@Override
		public InjectorImpl.Builder parent(final Injector parent) {
			// Only InjectorImpl parents are accepted; any other injector, and null, gets
			// IllegalArgumentException.
			if (parent instanceof InjectorImpl) {
				this.parent = parent;
				return this;
			}
			throw new IllegalArgumentException();
		}

		@Override
		public InjectorImpl.Builder priorityComparator(final Comparator<Class<?>> priorityComparator) {
			graph.priorityComparator(priorityComparator);
			return this;
		}

		@Override
		public InjectorImpl.Builder providerDescriptorFactory(final ProviderDescriptorFactory providerDescriptorFactory) {
			graph.providerDescriptorFactory(providerDescriptorFactory);
			return this;
		}

		@Override
		public InjectorImpl.Builder remove(final Class<?> providerType) {
			graph.remove(providerType);
			return this;
		}

		@Override
		public InjectorImpl.Builder set(final Class<?> provides, final ConstrainedProvider<?> provider) {
			providers.set(provides, provider);
			return this;
		}

		@Override
		public Builder set(final Class<?> provides, final Object impl, final InjectionConstraint constraints) {
			providers.set(provides, impl, constraints);
			return this;
		}

		@Override
		public InjectorImpl.Builder singletonAnnotation(final Class<? extends Annotation> singletonAnnotation,
				final boolean rootScopesOnly) {
			singletons.singletonAnnotation(singletonAnnotation, rootScopesOnly);
			return this;
		}

		/**
		 * Registers a constant field's instance as an external for every type its descriptor
		 * lists, all under the descriptor's one constraint; fields with no descriptor or a null
		 * instance are skipped.
		 */
		private InjectorImpl.Builder add(final Field field) {
			final InstanceDescriptor descriptor = graph.descriptor(field);
			if (descriptor != null) {
				if (descriptor.instance() != null) {
					for (final Class<?> provider : descriptor.provides()) {
						final InjectionConstraint constraint = descriptor.constraint();
						add(provider, descriptor.instance(), constraint);
					}
				}
			}
			return this;
		}

		private final DependencyGraph.Builder graph;

		private InjectionFailures injectionFailures;

		private Runnable onClose;

		private Injector parent;

		private final ExternalProviders.Builder providers;

		private final Singletons.Builder singletons;

	}

	/**
	 * Forwards each call to the enclosing injector, exposing it only through the ServiceLocator,
	 * Dependencies and Factory views.
	 */
	private class SelfServices implements ServiceLocator, Dependencies, Factory {

		@Override
		public <T> Iterable<T> acquireAll(final Class<T> type, final InjectionConstraint constraints) {
			return InjectorImpl.this.acquireAll(type, constraints);
		}

		@Override
		public <T> Iterable<T> acquireAll(final Class<T> type, final InjectionConstraint constraints,
				final boolean ignoreMissingDependencies) {
			return InjectorImpl.this.acquireAll(type, constraints, ignoreMissingDependencies);
		}

		@Override
		public boolean canProvide(final Class<?> type, final InjectionConstraint constraints) {
			return InjectorImpl.this.canProvide(type, constraints);
		}

		@Override
		public <T> T newInstance(final Class<T> type) {
			return InjectorImpl.this.newInstance(type);
		}

		@Override
		public Iterable<Class<?>> providers(final Class<?> type) {
			return InjectorImpl.this.providers(type);
		}

		@Override
		public <T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(final Class<T> type) {
			return InjectorImpl.this.providersByConstraint(type);
		}

		@Override
		public String toString() {
			return InjectorImpl.this.toString();
		}

	}
}
