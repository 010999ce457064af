package oracle.dbtools.plugin.api.conf;

/**
 * Read-only view of the configuration settings, keyed by setting name.
 */
public interface Configuration {

	/**
	 * Returns the value of the setting, or null if it is not set.
	 */
	String get(String key);

	/**
	 * Returns the value of the setting, or {@code defaultValue} if it is not set.
	 */
	String get(String key, String defaultValue);

	/**
	 * Returns the names of the settings that are set.
	 */
	Iterable<String> propertyNames();
}
