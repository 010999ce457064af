package oracle.dbtools.injector;

import java.util.Map;

/**
 * What a scope can provide.
 */
public interface Dependencies {
	boolean canProvide(Class<?> type, InjectionConstraint constraints);

	/**
	 * @return the provider classes registered for the type; instance bindings are not included
	 */
	Iterable<Class<?>> providers(Class<?> type);

	/**
	 * @return the instance bindings of the type, with their constraints
	 */
	<T> Iterable<Map.Entry<InjectionConstraint, T>> providersByConstraint(Class<T> type);
}
