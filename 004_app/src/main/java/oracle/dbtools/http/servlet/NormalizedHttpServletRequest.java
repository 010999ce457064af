package oracle.dbtools.http.servlet;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.common.util.URIs;

/**
 * A request whose path info is normalised: empty and {@code .} segments dropped, {@code ..}
 * segments applied, a trailing slash kept. The path is checked when it is first read, so a path
 * with control characters or one that climbs above the root throws
 * {@link URIs.IllegalURIException} from {@link #getPathInfo()}, not from the constructor.
 */
public class NormalizedHttpServletRequest extends HttpServletRequestWrapper {

	public NormalizedHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getPathInfo() {
		if (!normalized) {
			String path = super.getPathInfo();
			pathInfo = path == null ? null : normalize(path);
			normalized = true;
		}
		return pathInfo;
	}

	static String normalize(String path) {
		Deque<String> segments = new ArrayDeque<String>();
		boolean directory = false;
		for (String segment : path.split("/", -1)) {
			for (int i = 0; i < segment.length(); ++i) {
				char c = segment.charAt(i);
				if (c < 0x20 || c == 0x7f) {
					throw new URIs.IllegalURIException("The path contains a control character: " + path);
				}
			}
			directory = segment.isEmpty() || segment.equals(".") || segment.equals("..");
			if (segment.equals("..")) {
				if (segments.isEmpty()) {
					throw new URIs.IllegalURIException("The path leaves the root: " + path);
				}
				segments.removeLast();
			} else if (!directory) {
				segments.addLast(segment);
			}
		}
		StringBuilder b = new StringBuilder();
		for (String segment : segments) {
			b.append('/').append(segment);
		}
		if (directory || b.length() == 0) {
			b.append('/');
		}
		return b.toString();
	}

	private boolean normalized;
	private String pathInfo;
}
