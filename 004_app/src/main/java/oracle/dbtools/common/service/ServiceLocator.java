package oracle.dbtools.common.service;

/**
 * The process-wide record of the class loader through which the web application's services were
 * found. Services that must run as soon as the application starts are started by the application
 * scope itself, as {@link oracle.dbtools.common.app.ApplicationLifeCycle}s, so no service is left
 * for {@link #activateImmediates()} to start: it only checks that the locator is set up.
 */
public final class ServiceLocator {

	public static synchronized void setup(ClassLoader classLoader) {
		ServiceLocator.classLoader = classLoader;
	}

	/**
	 * @throws IllegalStateException when {@link #setup(ClassLoader)} was not called
	 */
	public static synchronized void activateImmediates() {
		if (classLoader == null) {
			throw new IllegalStateException("The service locator is not set up");
		}
	}

	public static synchronized void teardown() {
		classLoader = null;
	}

	private static ClassLoader classLoader;

	private ServiceLocator() {
	}
}
