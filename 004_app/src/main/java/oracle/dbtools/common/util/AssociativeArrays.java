package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Helpers for associative arrays: maps of text keys to text values.
 */
public final class AssociativeArrays {

	public static Properties asProperties(Map<String, String> values) {
		Properties props = new Properties();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				props.setProperty(entry.getKey(), entry.getValue());
			}
		}
		return props;
	}

	/**
	 * A copy, sorted by key, in which the values of the selected keys are replaced by
	 * {@code substitute}.
	 */
	public static Map<String, String> sensitive(Map<String, String> values, String substitute, Selector<String> isSensitiveKey) {
		Map<String, String> copy = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			copy.put(entry.getKey(), Boolean.TRUE.equals(isSensitiveKey.apply(entry.getKey())) ? substitute : entry.getValue());
		}
		return copy;
	}

	/**
	 * Writes one {@code key=value} line per entry.
	 */
	public static void dump(Map<String, String> values, Appendable out) {
		try {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				out.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue())).append('\n');
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private AssociativeArrays() {
	}
}
