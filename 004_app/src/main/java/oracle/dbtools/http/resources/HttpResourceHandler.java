package oracle.dbtools.http.resources;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves static resources below a base path.
 */
public interface HttpResourceHandler {

	/**
	 * Writes the resource that the request's path info names, when it is below the base path and
	 * exists.
	 * 
	 * @return false when there is no such resource and nothing was written
	 */
	boolean handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
