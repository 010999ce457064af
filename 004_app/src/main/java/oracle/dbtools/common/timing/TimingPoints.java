package oracle.dbtools.common.timing;

import javax.servlet.http.HttpServletRequest;

/**
 * Names of the points whose duration is measured.
 */
public final class TimingPoints {

	/**
	 * The point of one request: its method and URI.
	 */
	public static String request(HttpServletRequest request) {
		return request.getMethod() + " " + request.getRequestURI();
	}

	private TimingPoints() {
	}
}
