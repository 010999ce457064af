package oracle.dbtools.auth.file;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted SHA-512 password hashes as stored in the credentials file:
 * {@code {SSHA-512}} followed by the Base64 of the 64-byte hash and then the salt. The hash is
 * SHA-512 over the password's UTF-8 bytes followed by the salt. The prefix is optional when
 * reading.
 */
public final class SSHA {

	private SSHA() {
	}

	/**
	 * Encodes a password with a new random salt, in the form that {@link #decode(String, byte[])}
	 * reads and {@link FileUser#validate(char[])} checks.
	 */
	public static String encode(char[] password) {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		return encode(password, salt);
	}

	/**
	 * Encodes a password with the given salt.
	 */
	public static String encode(char[] password, byte[] salt) {
		byte[] hash = digest(password, salt);
		byte[] both = Arrays.copyOf(hash, hash.length + salt.length);
		System.arraycopy(salt, 0, both, hash.length, salt.length);
		return PREFIX + Base64.getEncoder().encodeToString(both);
	}

	/**
	 * Decodes the hash field of a credentials line.
	 *
	 * @param encoded the encoded hash and salt
	 * @param hashOut receives the hash; its length is that of the hash (64 for SHA-512)
	 * @return the salt, or null if {@code encoded} is no such encoding (a user with such an entry
	 *         never validates)
	 */
	public static byte[] decode(String encoded, byte[] hashOut) {
		String text = encoded.trim();
		if (text.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
			text = text.substring(PREFIX.length());
		}
		byte[] both;
		try {
			both = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (both.length <= hashOut.length) {
			return null;
		}
		System.arraycopy(both, 0, hashOut, 0, hashOut.length);
		return Arrays.copyOfRange(both, hashOut.length, both.length);
	}

	/**
	 * SHA-512 over the password's UTF-8 bytes followed by the salt.
	 */
	static byte[] digest(char[] password, byte[] salt) {
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		byte[] plain = new byte[bytes.remaining()];
		bytes.get(plain);
		try {
			MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
			digest.update(plain);
			digest.update(salt);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	private static final String ALGORITHM = "SHA-512";
	private static final String PREFIX = "{SSHA-512}";
	private static final int SALT_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();
}
