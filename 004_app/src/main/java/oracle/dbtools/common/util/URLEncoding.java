package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding for URIs.
 */
public final class URLEncoding {

	/**
	 * Percent-encodes, as UTF-8, every character that may not stand in a URI query, and leaves
	 * the rest, so an already encoded query such as {@code a=1&b=%20} is returned unchanged.
	 */
	public static String encode(String text) {
		StringBuilder encoded = new StringBuilder(text.length());
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			if (b > ' ' && b < 0x7f && (Character.isLetterOrDigit(b) || QUERY_CHARACTERS.indexOf(b) >= 0)) {
				encoded.append((char) b);
			} else {
				encoded.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
			}
		}
		return encoded.toString();
	}

	private static final String HEX = "0123456789ABCDEF";
	private static final String QUERY_CHARACTERS = "-._~!$&'()*+,;=:@/?%";

	private URLEncoding() {
	}
}
