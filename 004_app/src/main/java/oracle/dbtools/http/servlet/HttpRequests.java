package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes modified copies of requests.
 */
public interface HttpRequests {

	/**
	 * A builder of a request that is the given one with the changes made on the builder.
	 */
	HttpServletRequestBuilder modify(HttpServletRequest request);
}
