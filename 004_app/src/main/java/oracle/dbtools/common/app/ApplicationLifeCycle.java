package oracle.dbtools.common.app;

/**
 * Services that are started when the application scope is built and stopped before it is closed.
 */
public interface ApplicationLifeCycle {

	void startup(ApplicationContext context);

	void shutdown(ApplicationContext context);
}
