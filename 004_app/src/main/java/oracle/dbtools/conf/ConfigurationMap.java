package oracle.dbtools.conf;

import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A configuration held in memory.
 */
public class ConfigurationMap implements Configuration {

	public ConfigurationMap(Map<String, String> values) {
		this.values = values;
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
