package oracle.dbtools.sun.security.x509;

import java.security.PublicKey;

/**
 * The subject public key attribute of a certificate's info.
 */
public class CertificateX509Key {

	final PublicKey key;

	public CertificateX509Key(final PublicKey key) {
		this.key = key;
	}
}
