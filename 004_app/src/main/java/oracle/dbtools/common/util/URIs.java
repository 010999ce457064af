package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Helpers for {@link URI}s.
 */
public final class URIs {

	/**
	 * Parses the text as a URI.
	 *
	 * @throws IllegalURIException if the text is not a URI
	 */
	public static URI create(String text) {
		try {
			return new URI(text);
		} catch (URISyntaxException e) {
			throw new IllegalURIException(e.getMessage());
		}
	}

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
