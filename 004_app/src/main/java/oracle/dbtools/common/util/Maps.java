package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for {@link Map}s.
 */
public final class Maps {

	/**
	 * Copies the string entries of the properties, in the order of their {@code keySet()}.
	 */
	public static Map<String, String> asMap(Properties properties) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Object key : properties.keySet()) {
			Object value = properties.get(key);
			if (key instanceof String && value instanceof String) {
				map.put((String) key, (String) value);
			}
		}
		return map;
	}

	public static <K, V> Map<K, V> empty() {
		return Collections.emptyMap();
	}

	/**
	 * Pairs up key, value, key, value, ... in the order given.
	 *
	 * @throws IllegalArgumentException for an odd number of strings
	 */
	public static Map<String, String> toMap(String... keyValuePairs) {
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("A value is missing for the key " + keyValuePairs[keyValuePairs.length - 1]);
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return map;
	}

	private Maps() {
	}
}
