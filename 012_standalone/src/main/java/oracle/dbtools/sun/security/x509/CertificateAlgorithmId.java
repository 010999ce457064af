package oracle.dbtools.sun.security.x509;

/**
 * The signature algorithm attribute of a certificate's info.
 */
public class CertificateAlgorithmId {

	/** The name of its one sub-attribute, the {@link AlgorithmId}. */
	public static final String ALGORITHM = "algorithm";

	final AlgorithmId algorithm;

	public CertificateAlgorithmId(final AlgorithmId algorithm) {
		this.algorithm = algorithm;
	}
}
