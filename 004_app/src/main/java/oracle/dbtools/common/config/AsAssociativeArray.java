package oracle.dbtools.common.config;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Views of a {@link Configuration} as an associative array.
 */
public final class AsAssociativeArray {

	/**
	 * The settings of the configuration as a map sorted by key.
	 */
	public static Map<String, String> asAssociativeArray(Configuration conf) {
		Map<String, String> values = new TreeMap<String, String>();
		for (String key : conf.propertyNames()) {
			values.put(key, conf.get(key));
		}
		return values;
	}

	private AsAssociativeArray() {
	}
}
