package oracle.dbtools.common.util;

/**
 * Decides whether an item is selected.
 */
public interface Selector<T> {

	/**
	 * {@code TRUE} when the item is selected.
	 */
	Boolean apply(T item);
}
