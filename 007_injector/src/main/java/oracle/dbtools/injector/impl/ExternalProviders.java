/*
 * Locates implementations through a multimap from a provided type to ConstrainedProviders, built
 * through Builder and read-only afterwards except for closing. The Builder wraps plain instances
 * in InstanceProviders carrying constraints, and registers a primitive or boxed instance under its
 * counterpart type as well, so lookups by int and by Integer find the same instance. Lookups match
 * the requested class exactly: acquireAll merges what each provider registered for that class
 * yields, and canProvide stops at the first provider that accepts. modify() seeds a new Builder
 * with the current mappings.
 */
package oracle.dbtools.injector.impl;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.dbtools.injector.ConstrainedProvider;
import oracle.dbtools.injector.InjectionConstraint;

/**
 * A {@link ServiceLocator} backed by externally supplied providers, keyed by the type
 * they provide.
 *
 */
class ExternalProviders implements ServiceLocator, Closeable  {
	
	@Override
	public <T> Iterable<T> acquireAll(Class<T> type, InjectionConstraint constraints) {
		return acquireAll(type, constraints, false);
	}
	
	@Override
	public <T> Iterable<T> acquireAll(Class<T> type, InjectionConstraint constraints, boolean ignoreMissingDependencies) {
		return acquireAll(providers, type, constraints);
	}
	
	/**
	 * Returns false when no provider is registered for the type; otherwise stops at the first
	 * provider that accepts.
	 */
	public <T> boolean canProvide(Class<T> type, InjectionConstraint constraints) {
		boolean provides = false;
		Iterable<ConstrainedProvider<T>> providers = providers(this.providers, type);
		for (ConstrainedProvider<T> provider : providers) {
			provides = provider.canProvide(type, constraints);
			if (provides) break;
		}
		return provides;
	}
	
	public ExternalProviders.Builder modify() {
		return builder(this);
	}
	
	@Override
	public void close() throws IOException {
		// Only providers that are Closeable are closed; an IOException from one propagates at once
		// and later providers are not reached.
		for (Class<?> key : providers.keySet()) {
			for (ConstrainedProvider<?> provider : providers.values(key)) {
				if (provider instanceof Closeable) {
					((Closeable)provider).close();
				}
			}
		}
	}
	

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Starts with Object.toString() (class name and hash), then one line per provided type
		// listing its providers.
		b.append(super.toString());
		b.append("\n");
		for (Class<?> type : providers.keySet()) {
			b.append(type.getName());
			b.append(": ");
			b.append(providers.values(type));
			b.append("\n");
		}
		return b.toString();
	}
	
	static ExternalProviders.Builder builder() {
		return builder(null);
	}
	
	static ExternalProviders.Builder builder(ExternalProviders existing) {
		return new ExternalProviders.Builder(existing);
	}
	
	private ExternalProviders(__MultiMap<Class<?>, ConstrainedProvider<?>> providers) {
		this.providers = providers;
	} 
	
	
	/**
	 * Results keep provider registration order; a provider returning null counts as having nothing
	 * to offer and is skipped.
	 */
	private static <T> Iterable<T> acquireAll(
		__MultiMap<Class<?>, ConstrainedProvider<?>> allProviders, Class<T> type, InjectionConstraint constraints) {

		Iterable<ConstrainedProvider<T>> providers = providers(allProviders, type);
		List<T> implementations = new ArrayList<T>();
		for (ConstrainedProvider<T> provider : providers) {
			
			Iterable<T> matches = provider.get(type, constraints);
			if (matches != null) {
				for (T match : matches) {
					implementations.add(match);
				}
			}
		}
		return implementations;
	}


	/**
	 * The unchecked cast depends on each key holding only providers for that same type; an absent
	 * key gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Iterable<ConstrainedProvider<T>> providers(
		__MultiMap<Class<?>, ConstrainedProvider<?>> allProviders, 
		Class<T> type) {

		List<ConstrainedProvider<T>> providers = new ArrayList<ConstrainedProvider<T>>();
		Iterable<ConstrainedProvider<?>> matches = allProviders.values(type);
		if (null != matches) {
			for (ConstrainedProvider<?> provider : matches) {
				providers.add((ConstrainedProvider<T>) provider);
			}
		}
		return providers;
	}
	
	/**
	 * Wraps one instance with its declared type and constraints; it matches only a request for
	 * exactly that type whose constraints match.
	 */
	private static final class InstanceProvider implements ConstrainedProvider<Object> {
		@Override
		public boolean canProvide(Class<Object> type, InjectionConstraint expected) {
			if (provides.equals(type) && constraints.matches(expected)) {
				return true;
			}
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			InstanceProvider other = (InstanceProvider) obj;
			if (constraints == null) {
				if (other.constraints != null) {
					return false;
				}
			} else if (!constraints.equals(other.constraints)) {
				return false;
			}
			if (impl == null) {
				if (other.impl != null) {
					return false;
				}
			} else if (!impl.equals(other.impl)) {
				return false;
			}
			if (provides == null) {
				if (other.provides != null) {
					return false;
				}
			} else if (!provides.equals(other.provides)) {
				return false;
			}
			return true;
		}

		@Override
		public Iterable<Object> get(Class<Object> type, InjectionConstraint expected) {
			if (provides.equals(type) && constraints.matches(expected)) {
				// A match yields a single-element iterable holding the instance; null below
				// signals no match to acquireAll.
				return __Iterables.iterable(impl);
			}
			return null;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((constraints == null) ? 0 : constraints.hashCode());
			result = prime * result + ((impl == null) ? 0 : impl.hashCode());
			result = prime * result + ((provides == null) ? 0 : provides.hashCode());
			return result;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(impl);
			builder.append(", ");
			builder.append(constraints);
			return builder.toString();
		}

		/**
		 * Replacement is decided by equal constraints alone.
		 */
		boolean canReplace(Object impl, InjectionConstraint constraints) {
			if (this.constraints.equals(constraints)) {
				return true;
			}
			return false;
		}
		
		/**
		 * Gives the same instance under the counterpart type, e.g. int gives an Integer copy and
		 * Integer gives an int copy; other types give null.
		 */
		InstanceProvider equivalentProvider() {
			if (this.provides.isPrimitive()) {
				Class<?> boxed = __PrimitiveTypes.box(provides);
				return new InstanceProvider(boxed, impl, constraints);
			}
			if (__PrimitiveTypes.isBoxedType(provides)) {
				Class<?> primitive = __PrimitiveTypes.unbox(provides);
				return new InstanceProvider(primitive, impl, constraints);
			}
			return null;
		}

		private InstanceProvider(Class<?> provides, Object impl, InjectionConstraint constraints) {
			this.impl = impl;
			this.constraints = constraints;
			this.provides = provides;
		}
		
		final InjectionConstraint constraints;
		final Object impl;
		private final Class<?> provides;
	}
	
	static class Builder {

		protected Builder(ExternalProviders existing) {
			// A new builder starts with room for 100 entries; a copy is sized to and filled from
			// the existing map.
			this.providers = new __MultiMap.Builder<Class<?>, ConstrainedProvider<?>>(existing == null ? 100 : existing.providers.size());
			if (existing != null) {
				this.providers.add(existing.providers);
			}
		}
		
		
		public ExternalProviders build() {
			return new ExternalProviders(providers.build());
		}
		
		/**
		 * Equal providers under the same type are stored once; InstanceProvider equality covers
		 * type, instance and constraints, so adding the same instance twice changes nothing.
		 */
		Builder add(Class<?> provides, ConstrainedProvider<?> provider) {
			if (!providers.contains(provides, provider)) {
				providers.add(provides, provider);
			}
			return this;
		}
		
		/**
		 * An instance that does not fit the type is ignored without error. add(int.class, 5, c)
		 * passes via Integer and is stored under both int and Integer.
		 */
		Builder add(Class<?> provides, Object impl, InjectionConstraint constraints) {
			if (isInstance(provides, impl)) {
				InstanceProvider provider = new InstanceProvider(provides, impl, constraints);
				add(provides, provider);
				InstanceProvider equivalentTypeProvider = provider.equivalentProvider();
				if (equivalentTypeProvider != null) {
					add(equivalentTypeProvider.provides, equivalentTypeProvider);
				}
			}
			return this;
		}
		
		/**
		 * Also drops the primitive or boxed counterpart, mirroring how add() registers both.
		 */
		Builder remove(Class<?> provides) {
			providers.remove(provides);
			if (provides.isPrimitive()) {
				Class<?> boxed = __PrimitiveTypes.box(provides);
				providers.remove(boxed);
			} else if (__PrimitiveTypes.isBoxedType(provides)) {
				Class<?> primitive = __PrimitiveTypes.unbox(provides);
				providers.remove(primitive);
			}
			return this;
		}

		/**
		 * Replaces every provider for this exact type with one provider; the counterpart type is
		 * left as it is.
		 */
		Builder set(Class<?> provides, ConstrainedProvider<?> provider) {
			providers
				.remove(provides)
				.add(provides, provider);
			return this;
		}
		
		Builder set(Class<?> provides, Object impl) {
			return set(provides, impl, InjectionConstraint.NO_CONSTRAINTS);
		}
		
		/**
		 * Replaces the first InstanceProvider with equal constraints, also removing its
		 * counterpart entry, then adds the new instance under both types. If none matches, the
		 * instance is added next to the existing providers. The loop stops after one replacement.
		 */
		Builder set(Class<?> provides, Object impl, InjectionConstraint constraints) {
			if (isInstance(provides, impl)) {
				Collection<ConstrainedProvider<?>> existing = providers.values(provides);
				if (existing != null) {
					boolean replaced = false;
					for (ConstrainedProvider<?> provider : existing) {
						if (provider instanceof InstanceProvider) {
							replaced = ((InstanceProvider)provider).canReplace(impl, constraints);
							if (replaced) {
								existing.remove(provider);
								InstanceProvider equivalent = ((InstanceProvider)provider).equivalentProvider();
								if (equivalent != null) {
									Collection<?> values = providers.values(equivalent.provides);
									if (values != null) {
										values.remove(equivalent);
									}
								}
								add(provides, impl, constraints);
								break;
							}
						}
					}
					if (!replaced) {
						add(provides, impl, constraints);
					}
				} else {
					add(provides, impl, constraints);
				}
			}
			return this;
		}

		/**
		 * A null instance is never accepted, since Class.isInstance(null) is false.
		 */
		private boolean isInstance(Class<?> type, Object impl) {
			boolean isInstance = false;
			if (type.isPrimitive()) {
				// primitives are matched through their wrapper type
				Class<?> expectedWrapperType = __PrimitiveTypes.box(type);
				if (expectedWrapperType.isInstance(impl)) {
					isInstance = true;
				}
			} else {
				isInstance = type.isInstance(impl);
			}
			return isInstance;
		}
		
		private final __MultiMap.Builder<Class<?>, ConstrainedProvider<?>> providers;
	}
	

	
	private final __MultiMap<Class<?>, ConstrainedProvider<?>> providers;

	/**
	 * Returns constraint and instance pairs for instance providers of the type; other provider
	 * kinds are skipped.
	 */
	@SuppressWarnings("unchecked")
	public <T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(Class<T> type) {
		List<Map.Entry<InjectionConstraint, T>> matches = new ArrayList<Map.Entry<InjectionConstraint,T>>();
		for (ConstrainedProvider<?> provider : providers.values(type)) {
			if (provider instanceof InstanceProvider) {
				InstanceProvider inst = (InstanceProvider)provider;
				InjectionConstraint constraints = inst.constraints;
				// a primitive type holds its boxed value
				T impl = (T) (type.isPrimitive() ? __PrimitiveTypes.box(type) : type).cast(inst.impl);
				matches.add(new AbstractMap.SimpleEntry<InjectionConstraint, T>(constraints, impl));
			}
		}
		return matches;
	}
}
