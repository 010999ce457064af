package oracle.dbtools.common.app;

/**
 * A service told of the start and end of each request, on the request's thread.
 */
public interface RequestLifecycle {

	void requestStartup();

	void requestTeardown();
}
