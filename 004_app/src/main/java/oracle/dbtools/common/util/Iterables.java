/*
 * Adds each item of an iterable to the collection in iteration order; duplicates follow the
 * collection's rules.
 */
package oracle.dbtools.common.util;

import java.util.Collection;

/**
 * Helpers for {@link Iterable}s.
 */
public final class Iterables {

	public static <T> void add(Collection<T> target, Iterable<T> items) {
		for (T item : items) {
			target.add(item);
		}
	}

	private Iterables() {
	}
}
