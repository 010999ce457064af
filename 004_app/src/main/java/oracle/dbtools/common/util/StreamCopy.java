package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text to and from streams, in UTF-8.
 */
public final class StreamCopy {

	public static InputStream toInputStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the stream to its end; the stream is not closed.
	 */
	public static String string(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private StreamCopy() {
	}
}
