package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Something that writes the response to a request.
 */
public interface HasServletResponse {

	void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
