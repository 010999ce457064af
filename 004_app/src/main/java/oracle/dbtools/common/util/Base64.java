/*
 * Encodes bytes as standard, padded Base64 text with the JDK encoder.
 */
package oracle.dbtools.common.util;

/**
 * Base64 text of bytes.
 */
public final class Base64 {

	public static String byteArrayToBase64(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	private Base64() {
	}
}
