package oracle.dbtools.plugin.api.pagination;

/**
 * How a collection is paged.
 */
public interface PaginationMetadata {

	/**
	 * The most items one page may hold.
	 */
	long limit();

	PaginationStrategy type();
}
