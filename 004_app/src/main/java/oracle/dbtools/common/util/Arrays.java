package oracle.dbtools.common.util;

/**
 * Helpers for arrays.
 */
public final class Arrays {

	/**
	 * Whether an element of the array equals the value; a null array contains nothing.
	 */
	public static <T> boolean contains(T value, T[] array) {
		if (array != null) {
			for (T element : array) {
				if (value == null ? element == null : value.equals(element)) {
					return true;
				}
			}
		}
		return false;
	}

	private Arrays() {
	}
}
