/*
 * Presents properties in sorted key order. keys, keySet and entrySet each copy all entries into a
 * TreeMap per call, so callers get read-only snapshots that do not follow later changes.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@link Properties} whose keys are iterated, and stored, in sorted order.
 */
public class SortedProperties extends Properties {

	@Override
	public synchronized Enumeration<Object> keys() {
		// Built on keySet, so keys come in the same sorted order.
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Object>(sorted().keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted().entrySet()));
	}

	private Map<Object, Object> sorted() {
		// Keys are compared by their String.valueOf text, so keys that are not strings still sort
		// without a ClassCastException.
		Map<Object, Object> sorted = new TreeMap<Object, Object>(Comparator.comparing(String::valueOf));
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	private static final long serialVersionUID = 1L;
}
