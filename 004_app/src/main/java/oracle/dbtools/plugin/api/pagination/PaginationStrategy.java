package oracle.dbtools.plugin.api.pagination;

/**
 * The ways a collection is paged.
 */
public enum PaginationStrategy {
	/**
	 * Pages are given by the number of items before them (offset) and their size (limit).
	 */
	ITEM_OFFSET
}
