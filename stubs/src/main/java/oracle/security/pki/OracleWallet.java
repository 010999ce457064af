/*
 * Stand-in for oracle.security.pki.OracleWallet (outside code): only the members that the
 * project calls. Its byte form is a simple format of its own, not the maker's wallet format, and
 * the secrets in it are not encrypted.
 */
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A wallet holding one {@link OracleSecretStore}.
 */
public class OracleWallet {

	public OracleWallet() {
	}

	/**
	 * Makes this an empty auto-login wallet.
	 */
	public void createSSO() throws IOException {
		store = new OracleSecretStore();
	}

	public OracleSecretStore getSecretStore() throws IOException, OracleSecretStoreException {
		if (store == null) {
			throw new OracleSecretStoreException("The wallet has no secret store");
		}
		return store;
	}

	public void setSecretStore(OracleSecretStore store) throws IOException, OracleSecretStoreException {
		this.store = store;
	}

	/**
	 * The wallet's bytes, which {@link #setWalletArray(InputStream, char[])} reads back.
	 *
	 * @param sso ignored: the stand-in has only the auto-login form
	 */
	public InputStream getWalletArray(boolean sso) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(MAGIC);
			if (store == null) {
				new OracleSecretStore().write(out);
			} else {
				store.write(out);
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/**
	 * Reads the wallet from its bytes.
	 *
	 * @param password ignored: the stand-in has only the auto-login form
	 * @throws IOException if the bytes are not a wallet
	 */
	public void setWalletArray(InputStream in, char[] password) throws IOException {
		DataInputStream data = new DataInputStream(in);
		if (!MAGIC.equals(data.readUTF())) {
			throw new IOException("Not a wallet");
		}
		store = OracleSecretStore.read(data);
	}

	private static final String MAGIC = "stand-in auto-login wallet 1";

	private OracleSecretStore store;
}
