package oracle.dbtools.common.util;

/**
 * Common {@link Selector}s.
 */
public final class Selectors {

	/**
	 * A selector that selects every item.
	 */
	public static <T> Selector<T> all() {
		return item -> Boolean.TRUE;
	}

	private Selectors() {
	}
}
