package oracle.dbtools.plugin.api.pagination;

/**
 * The page of a collection that a request asks for.
 */
public interface PaginationState {

	/**
	 * The number of items before the page.
	 */
	long offset();

	/**
	 * The most items on the page.
	 */
	long limit();
}
