package oracle.dbtools.common.util;

/**
 * A value held per thread, e.g. for the length of a request. {@link #setup()} and
 * {@link #teardown()} start and end the holder's use by the application; each drops the values of
 * all threads.
 */
public final class PerThread<T> {

	public void setup() {
		values = new ThreadLocal<T>();
	}

	public void teardown() {
		values = new ThreadLocal<T>();
	}

	/**
	 * Sets the current thread's value.
	 */
	public void setupThread(T value) {
		values.set(value);
	}

	/**
	 * Drops the current thread's value.
	 */
	public void teardownThread() {
		values.remove();
	}

	/**
	 * The current thread's value, or null when none is set.
	 */
	public T get() {
		return values.get();
	}

	public boolean isSet() {
		return values.get() != null;
	}

	private volatile ThreadLocal<T> values = new ThreadLocal<T>();
}
