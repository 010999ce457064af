package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Helpers for {@link URI}s.
 */
public final class URIs {

	/**
	 * Opens the content of the URI (a file, class-path or other URL URI).
	 */
	public static InputStream inputStream(URI uri) throws IOException {
		return uri.toURL().openStream();
	}

	/**
	 * A request URI that cannot be accepted.
	 */
	public static class IllegalURIException extends IllegalArgumentException {

		private static final long serialVersionUID = 1L;

		public IllegalURIException(String message) {
			super(message);
		}
	}

	private URIs() {
	}
}
