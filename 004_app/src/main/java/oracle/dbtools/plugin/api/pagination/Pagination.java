package oracle.dbtools.plugin.api.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads which page of a collection a request asks for.
 */
public interface Pagination {

	/**
	 * The page the request asks for with its {@code offset} and {@code limit} parameters. Without
	 * {@code limit}, the page size of the path template that dispatched the request is used, or
	 * else the metadata's limit; a limit above the metadata's is lowered to it. The values are not
	 * checked otherwise: a negative offset is returned as it is.
	 * 
	 * @throws oracle.dbtools.http.errors.BadRequestException if a parameter is not a whole number
	 */
	PaginationState startPagination(HttpServletRequest request, PaginationMetadata metadata);
}
