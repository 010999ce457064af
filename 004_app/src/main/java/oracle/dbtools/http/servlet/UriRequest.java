package oracle.dbtools.http.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves locations against the URL of a request.
 */
public final class UriRequest {

	public static UriRequest uriRequest(HttpServletRequest request) {
		return new UriRequest(request);
	}

	private UriRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The absolute URL of the location. A location that starts with {@code ^} is relative to the
	 * root of the service: the request's URL without its path info (for example {@code ^/a/b} on
	 * a request of {@code http://h/ords/hr/x/y} with path info {@code /x/y} gives
	 * {@code http://h/ords/hr/a/b}). Any other location is resolved against the request's URL.
	 */
	public String resolveLocation(String location) {
		String url = request.getRequestURL().toString();
		if (location.startsWith("^")) {
			return root(url) + location.substring(1);
		}
		return URI.create(url).resolve(location).toString();
	}

	private String root(String url) {
		String pathInfo = request.getPathInfo();
		if (pathInfo != null && url.endsWith(pathInfo)) {
			return url.substring(0, url.length() - pathInfo.length());
		}
		String path = request.getContextPath() + request.getServletPath();
		int host = url.indexOf("//");
		int start = url.indexOf('/', host < 0 ? 0 : host + 2);
		return (start < 0 ? url : url.substring(0, start)) + path;
	}

	private final HttpServletRequest request;
}
