/*
 * Stand-in for oracle.security.pki.OracleSecretStore (outside code): only the members that the
 * project calls.
 */
package oracle.security.pki;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Secrets (character arrays) kept under aliases. A credential is three secrets under the
 * aliases {@code oracle.security.client.connect_string<N>}, {@code ...username<N>} and
 * {@code ...password<N>}, numbered from 1.
 */
public class OracleSecretStore {

	OracleSecretStore() {
	}

	public boolean containsAlias(String alias) throws OracleSecretStoreException {
		return secrets.containsKey(alias);
	}

	/**
	 * @throws OracleSecretStoreException if there is no secret under the alias
	 */
	public char[] getSecret(String alias) throws OracleSecretStoreException {
		char[] secret = secrets.get(alias);
		if (secret == null) {
			throw new OracleSecretStoreException("No secret under the alias " + alias);
		}
		return secret.clone();
	}

	/**
	 * Adds a credential under the next free number.
	 */
	public void createCredential(char[] connectString, char[] user, char[] password)
			throws OracleSecretStoreException {
		int n = 1;
		while (secrets.containsKey(CONNECT_STRING + n)) {
			n++;
		}
		secrets.put(CONNECT_STRING + n, connectString.clone());
		secrets.put(USER + n, user.clone());
		secrets.put(PASSWORD + n, password.clone());
	}

	/**
	 * Writes the secrets: their count, then each alias and secret as modified UTF-8.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(secrets.size());
		for (Map.Entry<String, char[]> secret : secrets.entrySet()) {
			out.writeUTF(secret.getKey());
			out.writeUTF(new String(secret.getValue()));
		}
	}

	/**
	 * Reads what {@link #write(DataOutputStream)} wrote.
	 */
	static OracleSecretStore read(DataInputStream in) throws IOException {
		OracleSecretStore store = new OracleSecretStore();
		int count = in.readInt();
		if (count < 0) {
			throw new IOException("Not a wallet: negative secret count");
		}
		for (int i = 0; i < count; i++) {
			String alias = in.readUTF();
			store.secrets.put(alias, in.readUTF().toCharArray());
		}
		return store;
	}

	private static final String CONNECT_STRING = "oracle.security.client.connect_string";
	private static final String USER = "oracle.security.client.username";
	private static final String PASSWORD = "oracle.security.client.password";

	private final Map<String, char[]> secrets = new LinkedHashMap<String, char[]>();
}
