package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.ProviderDescriptorFactory;

/**
 * The provider classes of a scope and the graph of their constructor dependencies. Each
 * registered class is a vertex; each parameter of its {@code @Inject} constructor is a
 * {@link Dependency} edge to every registered provider that matches it, in priority order, or to
 * the parameter type itself when no provider matches. Edges of {@code Provider<T>} parameters are
 * not followed, neither when listing dependencies nor when looking for cycles.
 */
class DependencyGraph {

	private DependencyGraph(final Builder builder, final Map<Class<?>, List<Class<?>>> providers,
			final Map<Class<?>, Dependency[]> dependencies, final DirectedGraph<Class<?>, Dependency> graph) {
		this.builder = builder.copy();
		this.classifier = builder.classifier;
		this.priorityComparator = builder.priorityComparator;
		this.providers = providers;
		this.dependencies = dependencies;
		this.graph = graph;
	}

	static DependencyGraph.Builder builder() {
		return new DependencyGraph.Builder();
	}

	/**
	 * @return the single {@code @Inject} constructor of the type, or null if it has none
	 * @throws DependencyInjectionException if more than one constructor is annotated
	 */
	static Constructor<?> annotatedConstructor(final Class<?> type) {
		final Constructor<?>[] constructors = CONSTRUCTORS.getInjectConstructors(type);
		if (constructors.length == 0) {
			return null;
		}
		if (constructors.length > 1) {
			throw DependencyInjectionException.tooManyAnnotatedConstructors(type);
		}
		return constructors[0];
	}

	/**
	 * @return the registered classes providing the type, in registration order
	 */
	Iterable<Class<?>> providers(final Class<?> type) {
		final List<Class<?>> found = providers.get(type);
		if (found == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(found);
	}

	boolean canProvide(final Class<?> type, final InjectionConstraint constraints) {
		for (final Class<?> provider : providers(type)) {
			if (InjectionConstraintImpl.matches(constraints, provider.getDeclaredAnnotations())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The arcs of the type and of every type reachable from it, in visit order starting with the
	 * type itself. A type that is not registered gets only its own arcs.
	 */
	Iterable<TypeDependencies> allDependencies(final Class<?> type) {
		if (dependencies.containsKey(type)) {
			return new Descendants(graph, type).arcs();
		}
		final Dependency[] own = constructorDependencies(type);
		if (own.length == 0) {
			return Collections.emptyList();
		}
		final TypeDependencies.Builder arcs = TypeDependencies.builder(type);
		for (final Dependency dependency : own) {
			final List<Class<?>> implementations = implementations(providers, dependency, priorityComparator);
			if (implementations.isEmpty()) {
				arcs.add(dependency, __Reflections.isExternal(dependency.type()) ? null : dependency.type());
			}
			for (final Class<?> implementation : implementations) {
				arcs.add(dependency, implementation);
			}
		}
		return Collections.singletonList(arcs.build());
	}

	/**
	 * A builder holding the same registrations. Built unchanged, it gives back this graph.
	 */
	Builder modify() {
		final Builder modified = builder.copy();
		modified.built = this;
		return modified;
	}

	/**
	 * @return one dependency per parameter of the {@code @Inject} constructor, in parameter order
	 */
	Dependency[] constructorDependencies(final Class<?> type) {
		final Dependency[] known = dependencies.get(type);
		if (known != null) {
			return known.clone();
		}
		return dependencies(type, classifier);
	}

	InjectionClassifier.InjectionKind classifyInjectionSite(final Annotation[] parameterAnnotations) {
		return classifier.classify(parameterAnnotations);
	}

	/**
	 * @return true if the class is a registered provider
	 */
	boolean contains(final Class<?> type) {
		return dependencies.containsKey(type);
	}

	@Override
	public String toString() {
		return graph.toString();
	}

	private static Dependency[] dependencies(final Class<?> type, final InjectionClassifier classifier) {
		final Constructor<?> constructor = annotatedConstructor(type);
		if (constructor == null) {
			return new Dependency[0];
		}
		final Class<?>[] types = constructor.getParameterTypes();
		final Type[] generics = CONSTRUCTORS.getGenericParameterTypes(constructor);
		final Annotation[][] annotations = CONSTRUCTORS.getParameterAnnotations(constructor);
		final Dependency[] dependencies = new Dependency[types.length];
		for (int i = 0; i < types.length; ++i) {
			final Type generic = generics.length == types.length ? generics[i] : types[i];
			final Annotation[] site = annotations.length == types.length ? annotations[i] : new Annotation[0];
			Dependency.Kind kind = Dependency.Kind.USES;
			Class<?> dependencyType = types[i];
			if (Iterable.class == dependencyType || Provider.class == dependencyType) {
				final boolean iterable = Iterable.class == dependencyType;
				kind = iterable ? Dependency.Kind.USES_MULTIPLE : Dependency.Kind.USES_VIA_PROVIDER;
				dependencyType = typeArgument(generic);
				if (dependencyType == null) {
					final String key = iterable ? InjectorMessages.ITERABLE_WITH_GENERIC_TYPE_PARAMETER
							: generic instanceof ParameterizedType ? InjectorMessages.PROVIDER_WITH_GENERIC_TYPE_PARAMETER
									: InjectorMessages.PROVIDER_GENERIC_TYPE_PARAMETER;
					throw DependencyInjectionException.genericTypeParameter(key, constructor, i);
				}
			}
			final boolean optional = InjectionClassifier.InjectionKind.REQUIRED != classifier.classify(site);
			dependencies[i] = new Dependency(kind, dependencyType, optional, InjectionConstraintImpl.constraint(site));
		}
		return dependencies;
	}

	/**
	 * @return the class argument of {@code Iterable<T>} or {@code Provider<T>}, or null if it is
	 *         missing or not a class
	 */
	private static Class<?> typeArgument(final Type generic) {
		if (generic instanceof ParameterizedType) {
			final Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
			if (argument instanceof Class) {
				return (Class<?>) argument;
			}
		}
		return null;
	}

	/**
	 * @return the registered providers of the dependency's type that match its constraints, in
	 *         priority order
	 */
	private static List<Class<?>> implementations(final Map<Class<?>, List<Class<?>>> providers,
			final Dependency dependency, final Comparator<Class<?>> priority) {
		final List<Class<?>> implementations = new ArrayList<>();
		final List<Class<?>> candidates = providers.get(dependency.type());
		if (candidates != null) {
			for (final Class<?> candidate : candidates) {
				if (InjectionConstraintImpl.matches(dependency.constraints(), candidate.getDeclaredAnnotations())) {
					implementations.add(candidate);
				}
			}
		}
		Collections.sort(implementations, priority);
		return implementations;
	}

	/**
	 * Walks from every registered class, since a cycle need not be reachable from a class that
	 * nothing depends on.
	 */
	private static void checkForCycles(final DirectedGraph<Class<?>, Dependency> graph) {
		for (int start = 0; start < graph.size(); ++start) {
			final CycleFinder finder = new CycleFinder();
			graph.accept(finder, start);
			if (finder.cycle != null) {
				throw CyclicDependencyException.cycle(finder.cycle);
			}
		}
	}

	private static final Constructors CONSTRUCTORS = new Constructors();

	private final Builder builder;
	private final InjectionClassifier classifier;
	private final Map<Class<?>, Dependency[]> dependencies;
	private final DirectedGraph<Class<?>, Dependency> graph;
	/**
	 * Orders providers, highest preference first. Never null, and a total order.
	 */
	final Comparator<Class<?>> priorityComparator;
	private final Map<Class<?>, List<Class<?>>> providers;

	static class Builder {

		Builder() {
		}

		boolean contains(final Class<?> type) {
			return registered.contains(type);
		}

		Builder add(final Class<?> type) {
			if (registered.add(type)) {
				built = null;
			}
			return this;
		}

		/**
		 * @throws CyclicDependencyException if providers depend on each other in a cycle
		 */
		DependencyGraph build() {
			if (built != null) {
				return built;
			}
			final Map<Class<?>, List<Class<?>>> providers = new HashMap<>();
			final Map<Class<?>, Dependency[]> dependencies = new LinkedHashMap<>();
			for (final Class<?> type : registered) {
				if (ignored.contains(type)) {
					continue;
				}
				try {
					final Dependency[] typeDependencies = dependencies(type, classifier);
					for (final Class<?> provided : descriptors.provides(type)) {
						if (!ignored.contains(provided)) {
							List<Class<?>> list = providers.get(provided);
							if (list == null) {
								list = new ArrayList<>();
								providers.put(provided, list);
							}
							list.add(type);
						}
					}
					dependencies.put(type, typeDependencies);
				} catch (final LinkageError | TypeNotPresentException e) {
					// classes listed for discovery may refer to classes missing from the classpath
					InjectorLog.log().warning("Ignoring: " + type.getName() + " due to: " + e);
				}
			}
			final DirectedGraph.Builder<Class<?>, Dependency> graph = DirectedGraph.<Class<?>, Dependency>builder()
					.edgeChecker(new NotViaProvider()).vertexFormatter(new ClassFormatter());
			for (final Map.Entry<Class<?>, Dependency[]> entry : dependencies.entrySet()) {
				final Class<?> type = entry.getKey();
				graph.vertex(type);
				for (final Dependency dependency : entry.getValue()) {
					final List<Class<?>> implementations = implementations(providers, dependency, priorityComparator);
					if (implementations.isEmpty()) {
						graph.connect(type, dependency.type(), dependency);
					}
					for (final Class<?> implementation : implementations) {
						graph.connect(type, implementation, dependency);
					}
				}
			}
			final DirectedGraph<Class<?>, Dependency> directedGraph = graph.build();
			checkForCycles(directedGraph);
			built = new DependencyGraph(this, providers, dependencies, directedGraph);
			return built;
		}

		/**
		 * @return the instance the field contributes, or null
		 */
		InstanceDescriptor descriptor(final Field field) {
			return descriptors.descriptor(field);
		}

		/**
		 * The type is provided by nothing, and is no longer registered.
		 */
		Builder ignore(final Class<?> serviceType) {
			if (ignored.add(serviceType)) {
				built = null;
			}
			return this;
		}

		Builder injectionClassifier(final InjectionClassifier classifier) {
			if (classifier != null) {
				this.classifier = classifier;
				built = null;
			}
			return this;
		}

		Builder priorityComparator(final Comparator<Class<?>> priorityComparator) {
			if (priorityComparator != null) {
				this.priorityComparator = new ThenByName(priorityComparator);
				built = null;
			}
			return this;
		}

		Builder providerDescriptorFactory(final ProviderDescriptorFactory descriptors) {
			if (descriptors != null) {
				this.descriptors = descriptors;
				built = null;
			}
			return this;
		}

		Builder remove(final Class<?> providerType) {
			if (registered.remove(providerType)) {
				built = null;
			}
			return this;
		}

		@Override
		public String toString() {
			return "DependencyGraph.Builder " + registered;
		}

		private Builder copy() {
			final Builder copy = new Builder();
			copy.registered.addAll(registered);
			copy.ignored.addAll(ignored);
			copy.classifier = classifier;
			copy.priorityComparator = priorityComparator;
			copy.descriptors = descriptors;
			return copy;
		}

		private DependencyGraph built;
		private InjectionClassifier classifier = new AllRequired();
		private ProviderDescriptorFactory descriptors = new ClassAndSupertypes();
		private final Set<Class<?>> ignored = new LinkedHashSet<>();
		private Comparator<Class<?>> priorityComparator = new ThenByName(null);
		private final Set<Class<?>> registered = new LinkedHashSet<>();
	}

	/**
	 * Finds the first cycle.
	 */
	private static final class CycleFinder implements Visitor<Class<?>, Dependency> {

		@Override
		public void visit(final int depth, final Vertex<Class<?>, Dependency> vertex) {
		}

		@Override
		public boolean cycle(final Path<Class<?>, Dependency> path) {
			cycle = path;
			return true;
		}

		private Path<Class<?>, Dependency> cycle;
	}

	private static final class NotViaProvider implements EdgeChecker<Class<?>, Dependency> {
		@Override
		public boolean follow(final Class<?> origin, final Dependency edge, final Class<?> destination) {
			return Dependency.Kind.USES_VIA_PROVIDER != edge.kind();
		}
	}

	private static final class ClassFormatter implements VertexFormatter<Class<?>> {
		@Override
		public String format(final Class<?> value) {
			return value.getName();
		}
	}

	/**
	 * Breaks the ties of a comparator by class name, so that it is a total order.
	 */
	private static final class ThenByName implements Comparator<Class<?>> {

		private ThenByName(final Comparator<Class<?>> first) {
			this.first = first;
		}

		@Override
		public int compare(final Class<?> a, final Class<?> b) {
			final int order = first == null ? 0 : first.compare(a, b);
			return order != 0 ? order : a.getName().compareTo(b.getName());
		}

		private final Comparator<Class<?>> first;
	}

	/**
	 * Every injection site is required.
	 */
	private static final class AllRequired implements InjectionClassifier {
		@Override
		public InjectionKind classify(final Annotation[] siteAnnotations) {
			return InjectionKind.REQUIRED;
		}
	}

	/**
	 * A class provides itself and all its supertypes except Object, and its constant fields
	 * contribute nothing.
	 */
	private static final class ClassAndSupertypes implements ProviderDescriptorFactory {

		@Override
		public Iterable<Class<?>> provides(final Class<?> type) {
			final Set<Class<?>> types = new LinkedHashSet<>();
			supertypes(type, types);
			types.remove(Object.class);
			return types;
		}

		@Override
		public InstanceDescriptor descriptor(final Field field) {
			return null;
		}

		private static void supertypes(final Class<?> type, final Set<Class<?>> types) {
			if (type != null && types.add(type)) {
				supertypes(type.getSuperclass(), types);
				for (final Class<?> implemented : type.getInterfaces()) {
					supertypes(implemented, types);
				}
			}
		}
	}
}
