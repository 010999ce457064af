package oracle.dbtools.sun.security.x509;

/**
 * The subject attribute of a certificate's info.
 */
public class CertificateSubjectName {

	final X500Name name;

	public CertificateSubjectName(final X500Name name) {
		this.name = name;
	}
}
