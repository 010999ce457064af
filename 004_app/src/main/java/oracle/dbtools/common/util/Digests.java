package oracle.dbtools.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests of texts.
 */
public final class Digests {

	/**
	 * The digest of the UTF-8 bytes of the text.
	 *
	 * @throws IOException when the digest algorithm is not available
	 */
	public static byte[] digest(String text) throws IOException {
		return builder().digest(text).build();
	}

	/**
	 * @throws IOException when the digest algorithm is not available
	 */
	public static Builder builder() throws IOException {
		try {
			return new Builder(MessageDigest.getInstance(ALGORITHM));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * One digest over several texts. Each text is counted with its length, so moving characters
	 * from one text to the next changes the digest; null differs from the empty text.
	 */
	public static final class Builder {

		private Builder(MessageDigest digest) {
			this.digest = digest;
		}

		public Builder digest(CharSequence text) {
			if (text == null) {
				update(-1);
			} else {
				byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
				update(bytes.length);
				digest.update(bytes);
			}
			return this;
		}

		public byte[] build() {
			return digest.digest();
		}

		private void update(int length) {
			digest.update(new byte[] { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length });
		}

		private final MessageDigest digest;
	}

	private static final String ALGORITHM = "SHA-256";

	private Digests() {
	}
}
