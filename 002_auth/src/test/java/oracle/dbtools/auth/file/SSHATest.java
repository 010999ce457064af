/*
 * Checks that SSHA.decode returns the salt and hash that encode used, with or without the prefix,
 * and returns null for malformed text.
 */
package oracle.dbtools.auth.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SSHATest {

	@Test
	public void decodeGivesWhatEncodeUsed() {
		byte[] salt = "pepper".getBytes(StandardCharsets.UTF_8);
		String encoded = SSHA.encode("pässword".toCharArray(), salt);
		for (String text : new String[] {encoded, encoded.substring("{SSHA-512}".length())}) {
			byte[] hash = new byte[64];
			assertArrayEquals(salt, SSHA.decode(text, hash));
			FileUser user = new FileUser("u", salt, hash, new String[0]);
			assertTrue(user.validate("pässword".toCharArray()));
			assertFalse(user.validate("password".toCharArray()));
			assertFalse(user.validate(null));
		}
	}

	@Test
	public void malformedEncodingGivesNoSalt() {
		assertNull(SSHA.decode("not base64!", new byte[64]));
		// Eight Base64 characters give at most 6 bytes, no more than the 64-byte hash, so no salt
		// is left and decode returns null.
		assertNull(SSHA.decode("{SSHA-512}c2hvcnQ=", new byte[64]));
	}
}
