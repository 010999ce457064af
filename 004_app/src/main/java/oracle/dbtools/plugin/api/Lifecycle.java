package oracle.dbtools.plugin.api;

/**
 * A service started when the application starts and stopped when it stops.
 */
public interface Lifecycle {

	void startup();

	void shutdown();
}
