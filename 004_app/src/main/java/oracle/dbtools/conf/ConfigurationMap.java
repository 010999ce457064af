package oracle.dbtools.conf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A configuration held in memory.
 */
public class ConfigurationMap implements Configuration {

	public ConfigurationMap(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * Reads the settings of a file in XML properties format, e.g. a pool's {@code pool.xml}.
	 *
	 * @throws IOException if the file is missing, cannot be read or is not XML properties
	 */
	public static ConfigurationMap read(Path file) throws IOException {
		return new ConfigurationMap(values(file));
	}

	/**
	 * The settings of a file in XML properties format.
	 */
	protected static Map<String, String> values(Path file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.loadFromXML(in);
		}
		Map<String, String> values = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			values.put(key, props.getProperty(key));
		}
		return values;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public String get(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Returns the value of a setting that holds a password, or null if it is not set.
	 */
	public String getPassword(String key) {
		return values.get(key);
	}

	@Override
	public Iterable<String> propertyNames() {
		return values.keySet();
	}

	@Override
	public String toString() {
		return "ConfigurationMap " + values.keySet();
	}

	private final Map<String, String> values;
}
