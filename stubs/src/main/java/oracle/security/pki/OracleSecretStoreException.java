/*
 * Stand-in for oracle.security.pki.OracleSecretStoreException (outside code): only the members
 * that the project calls.
 */
package oracle.security.pki;

import java.security.GeneralSecurityException;

/**
 * A secret-store operation failed.
 */
public class OracleSecretStoreException extends GeneralSecurityException {

	public OracleSecretStoreException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
