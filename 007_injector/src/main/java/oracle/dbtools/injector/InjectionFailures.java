package oracle.dbtools.injector;

/**
 * Told about injection failures that are ignored.
 */
public interface InjectionFailures {
	void optionalInjectionFailed(Class<?> injectionType, Class<?> providerType, InjectorException e);

	void multipleInjectionFailed(Class<?> injectionType, Class<?> providerType, InjectorException e);
}
