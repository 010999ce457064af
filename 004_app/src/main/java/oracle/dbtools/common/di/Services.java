package oracle.dbtools.common.di;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import oracle.dbtools.injector.InjectionClassifier;
import oracle.dbtools.injector.InjectionConstraint;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InstanceDescriptor;
import oracle.dbtools.injector.ProviderDescriptorFactory;
import oracle.dbtools.injector.impl.InjectionConstraintsProvider;
import oracle.dbtools.injector.impl.InjectorMessages;
import oracle.dbtools.injector.impl.Injectors;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A scope of services: the {@link Provides} classes found through {@link Builder#load(ClassLoader)}
 * and the instances bound to it. Classes marked {@link ApplicationScoped} have one instance per
 * application; others are created for each look-up.
 */
public final class Services implements Closeable {

	/**
	 * The resource, one per module jar, that lists the {@link Provides} classes of the module:
	 * fully qualified class names, one per line; {@code #} starts a comment.
	 */
	public static final String PROVIDES_LIST = "META-INF/provides.list";

	private Services(Injector injector, Descriptors descriptors) {
		this.injector = injector;
		this.descriptors = descriptors;
	}

	public static Builder builder() {
		Descriptors descriptors = new Descriptors();
		return new Builder(Injectors.builder("Services")
			.providerDescriptorFactory(descriptors)
			.injectionClassifier(new OptionalSites())
			.priorityComparator(new ByPriority())
			.singletonAnnotation(ApplicationScoped.class, true), descriptors);
	}

	public <T> T acquire(Class<T> type) {
		return injector.acquire(type);
	}

	/**
	 * @throws oracle.dbtools.injector.impl.MissingDependencyException if nothing provides the type
	 */
	public <T> T acquire(Class<T> type, DependencyConstraints constraints) {
		return injector.acquire(type, constraints.constraint());
	}

	/**
	 * @return the bound instances first, then one instance of each provider class, highest
	 *         {@link Priority} first
	 */
	public <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints) {
		return injector.acquireAll(type, constraints.constraint());
	}

	/**
	 * @return the provider classes of the type; bound instances are not included
	 */
	public Iterable<Class<?>> providers(Class<?> type) {
		return injector.providers(type);
	}

	/**
	 * A builder for a child scope, e.g. of one request: it sees this scope's classes, bindings and
	 * application scoped instances. It must be built under another name.
	 */
	public Builder extend() {
		return new Builder(injector.extend().onClose(null), descriptors);
	}

	/**
	 * Closes the closeable providers and runs the {@link Builder#onClose(Runnable)} action.
	 */
	@Override
	public void close() throws IOException {
		injector.close();
	}

	@Override
	public String toString() {
		return "Services [" + injector.name() + "]";
	}

	private final Descriptors descriptors;
	private final Injector injector;

	public static final class Builder {

		private Builder(Injector.Builder injector, Descriptors descriptors) {
			this.injector = injector;
			this.descriptors = descriptors;
		}

		/**
		 * Binds the instance to the type; an instance that is not one of the type is ignored.
		 */
		public Builder add(Class<?> type, Object instance, DependencyConstraints constraints) {
			injector.add(type, instance, constraints.constraint());
			return this;
		}

		/**
		 * Binds the instance to the type in place of the instance bound with equal constraints.
		 */
		public Builder set(Class<?> type, Object instance, DependencyConstraints constraints) {
			injector.set(type, instance, constraints.constraint());
			return this;
		}

		/**
		 * Leaves the type unbound in the built scope: no provider class is used for it.
		 */
		public Builder ignore(Class<?> type) {
			injector.ignore(type);
			return this;
		}

		/**
		 * The action run when the built scope is closed; it replaces any earlier one.
		 */
		public Builder onClose(Runnable onClose) {
			injector.onClose(onClose);
			return this;
		}

		/**
		 * Adds the {@link Provides} classes listed in every {@link Services#PROVIDES_LIST} resource
		 * of the class loader. Names that cannot be loaded, and classes without {@link Provides},
		 * are logged and skipped.
		 */
		public Builder load(ClassLoader classLoader) {
			Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
			try {
				Enumeration<URL> lists = classLoader.getResources(PROVIDES_LIST);
				while (lists.hasMoreElements()) {
					URL list = lists.nextElement();
					try {
						for (String name : names(list)) {
							Class<?> type = load(classLoader, name, list);
							if (type == null) {
								continue;
							}
							if (!type.isAnnotationPresent(Provides.class)) {
								FallbackLog.log().warning(InjectorMessages.format(InjectorMessages.NO_PROVIDES_ANNOTATION, name, list));
								continue;
							}
							classes.add(type);
						}
					} catch (IOException e) {
						FallbackLog.log().warning(InjectorMessages.format(InjectorMessages.IO_ERROR, list, e));
					}
				}
			} catch (IOException e) {
				FallbackLog.log().warning(InjectorMessages.format(InjectorMessages.IO_ERROR, PROVIDES_LIST, e));
			}
			injector.add(classes);
			return this;
		}

		/**
		 * The instances that the static final fields of the added classes contribute to the type
		 * (see {@link Provides}), with their constraints.
		 */
		public <T> Iterable<Map.Entry<DependencyConstraints, T>> instances(Class<T> type) {
			List<Map.Entry<DependencyConstraints, T>> instances = new ArrayList<Map.Entry<DependencyConstraints, T>>();
			for (InstanceDescriptor descriptor : descriptors.found()) {
				for (Class<?> provided : descriptor.provides()) {
					if (provided == type && type.isInstance(descriptor.instance())) {
						instances.add(new AbstractMap.SimpleEntry<DependencyConstraints, T>(
							DependencyConstraints.of(descriptor.constraint()), type.cast(descriptor.instance())));
					}
				}
			}
			return instances;
		}

		/**
		 * @throws oracle.dbtools.injector.impl.CyclicDependencyException if providers depend on
		 *             each other in a cycle
		 */
		public Services build(String scopeName) {
			return new Services(injector.name(scopeName).build(), descriptors);
		}

		private static List<String> names(URL list) throws IOException {
			List<String> names = new ArrayList<String>();
			try (InputStream in = list.openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					int comment = line.indexOf('#');
					String name = (comment < 0 ? line : line.substring(0, comment)).trim();
					if (!name.isEmpty()) {
						names.add(name);
					}
				}
			}
			return names;
		}

		private static Class<?> load(ClassLoader classLoader, String name, URL list) {
			try {
				return Class.forName(name, false, classLoader);
			} catch (ClassNotFoundException | LinkageError e) {
				FallbackLog.log().warning(InjectorMessages.format(InjectorMessages.CLASS_NOT_FOUND, name, list, e));
				return null;
			}
		}

		private final Descriptors descriptors;
		private final Injector.Builder injector;
	}

	/**
	 * Reads {@link Provides}: a class is provided as the listed types, or without a list as itself
	 * and all its supertypes and interfaces. A static final field contributes its value only when it
	 * carries {@link Named} (or another qualifier) or {@link Provides}.
	 */
	private static final class Descriptors implements ProviderDescriptorFactory {

		@Override
		public Iterable<Class<?>> provides(Class<?> type) {
			Set<Class<?>> types = new LinkedHashSet<Class<?>>();
			Provides provides = type.getAnnotation(Provides.class);
			if (provides == null || provides.value().length == 0) {
				supertypes(type, types);
				types.remove(Object.class);
			} else {
				for (Class<?> provided : provides.value()) {
					if (provided.isAssignableFrom(type)) {
						types.add(provided);
					} else {
						FallbackLog.log().warning(InjectorMessages.format(InjectorMessages.NOT_AN_INSTANCE_OF_TYPE, type.getName(), provided.getName()));
					}
				}
			}
			return types;
		}

		@Override
		public InstanceDescriptor descriptor(Field field) {
			Annotation[] annotations = field.getDeclaredAnnotations();
			InjectionConstraint constraint = InjectionConstraintsProvider.getInstance().constraint(annotations);
			Provides provides = field.getAnnotation(Provides.class);
			if (provides == null && constraint.isEmpty()) {
				return null;
			}
			Object instance;
			try {
				field.setAccessible(true);
				instance = field.get(null);
			} catch (IllegalAccessException | RuntimeException e) {
				FallbackLog.log().warning(e);
				return null;
			}
			List<Class<?>> types = provides == null || provides.value().length == 0
				? Arrays.<Class<?>>asList(field.getType()) : Arrays.asList(provides.value());
			Descriptor descriptor = new Descriptor(instance, types, constraint);
			synchronized (found) {
				found.add(descriptor);
			}
			return descriptor;
		}

		List<InstanceDescriptor> found() {
			synchronized (found) {
				return new ArrayList<InstanceDescriptor>(found);
			}
		}

		private static void supertypes(Class<?> type, Set<Class<?>> types) {
			if (type != null && types.add(type)) {
				supertypes(type.getSuperclass(), types);
				for (Class<?> implemented : type.getInterfaces()) {
					supertypes(implemented, types);
				}
			}
		}

		private final List<InstanceDescriptor> found = new ArrayList<InstanceDescriptor>();
	}

	private static final class Descriptor implements InstanceDescriptor {

		private Descriptor(Object instance, Iterable<Class<?>> provides, InjectionConstraint constraint) {
			this.instance = instance;
			this.provides = provides;
			this.constraint = constraint;
		}

		@Override
		public Object instance() {
			return instance;
		}

		@Override
		public Iterable<Class<?>> provides() {
			return provides;
		}

		@Override
		public InjectionConstraint constraint() {
			return constraint;
		}

		private final InjectionConstraint constraint;
		private final Object instance;
		private final Iterable<Class<?>> provides;
	}

	/**
	 * Sites marked {@link Optional} are not required.
	 */
	private static final class OptionalSites implements InjectionClassifier {
		@Override
		public InjectionKind classify(Annotation[] siteAnnotations) {
			for (Annotation annotation : siteAnnotations) {
				if (annotation instanceof Optional) {
					return InjectionKind.OPTIONAL;
				}
			}
			return InjectionKind.REQUIRED;
		}
	}

	/**
	 * Higher {@link Priority} first, then by class name.
	 */
	private static final class ByPriority implements Comparator<Class<?>> {
		@Override
		public int compare(Class<?> a, Class<?> b) {
			int order = Integer.compare(priority(b), priority(a));
			return order != 0 ? order : a.getName().compareTo(b.getName());
		}

		private static int priority(Class<?> type) {
			Priority priority = type.getAnnotation(Priority.class);
			return priority == null ? 0 : priority.value();
		}
	}
}
