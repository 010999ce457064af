package oracle.dbtools.auth.file;

import java.security.MessageDigest;

/**
 * One user of the credentials file.
 */
class FileUser {

	/**
	 * @param salt null if the file's entry could not be decoded; the user then never validates
	 */
	FileUser(String name, byte[] salt, byte[] hash, String[] roles) {
		this.name = name;
		this.salt = salt;
		this.hash = hash;
		this.roles = roles;
	}

	/**
	 * Checks the password against the stored salted hash, in constant time.
	 *
	 * @param password null if none was given
	 */
	boolean validate(char[] password) {
		if (password == null || salt == null) {
			return false;
		}
		return MessageDigest.isEqual(hash, SSHA.digest(password, salt));
	}

	String name() {
		return name;
	}

	String[] roles() {
		return roles.clone();
	}

	private final String name;
	private final byte[] salt;
	private final byte[] hash;
	private final String[] roles;
}
