package oracle.dbtools.injector;

import java.lang.reflect.Field;

/**
 * Reads what a provider class provides, and which constant fields contribute instances.
 */
public interface ProviderDescriptorFactory {
	/**
	 * @return the types the class is registered under
	 */
	Iterable<Class<?>> provides(Class<?> type);

	/**
	 * @return the instance the static final field contributes, or null if it contributes none
	 */
	InstanceDescriptor descriptor(Field field);
}
