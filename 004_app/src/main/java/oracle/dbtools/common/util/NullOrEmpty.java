/*
 * Returns true for null, and for a text, map or collection whose size is zero; a text of only
 * spaces counts as not empty.
 */
package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * Tests for null or empty values.
 */
public final class NullOrEmpty {

	public static boolean nullOrEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean nullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean nullOrEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}

	private NullOrEmpty() {
	}
}
