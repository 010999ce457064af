package oracle.dbtools.injector;

/**
 * Creates instances, injecting their dependencies.
 */
public interface Factory {
	<T> T newInstance(Class<T> type);
}
