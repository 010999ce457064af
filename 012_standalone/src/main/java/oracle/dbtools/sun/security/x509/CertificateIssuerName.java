package oracle.dbtools.sun.security.x509;

/**
 * The issuer attribute of a certificate's info.
 */
public class CertificateIssuerName {

	final X500Name name;

	public CertificateIssuerName(final X500Name name) {
		this.name = name;
	}
}
