package oracle.dbtools.injector;

/**
 * A source of instances for one key type. Implementations that are {@link java.io.Closeable} are
 * closed when the injector is closed.
 */
public interface ConstrainedProvider<T> {
	boolean canProvide(Class<T> type, InjectionConstraint expected);

	/**
	 * @return the matching instances, or null if none match
	 */
	Iterable<T> get(Class<T> type, InjectionConstraint expected);
}
