package oracle.dbtools.sun.security.x509;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A signature algorithm of a certificate: its object identifier, encoded as an
 * AlgorithmIdentifier with NULL parameters, as the RSA signature algorithms take.
 */
public class AlgorithmId {

	/** MD5 with RSA encryption (PKCS #1). */
	public static final String md5WithRSAEncryption_oid = "1.2.840.113549.1.1.4";

	private final String oid;

	public AlgorithmId(final String oid) {
		this.oid = oid;
	}

	/**
	 * The identifier of a signature algorithm named as {@link java.security.Signature} names it,
	 * e.g. {@code SHA256withRSA}.
	 */
	static AlgorithmId get(final String algorithm) throws NoSuchAlgorithmException {
		final String oid = SIGNATURE_ALGORITHMS.get(algorithm.toUpperCase(Locale.ROOT));
		if (oid == null) {
			throw new NoSuchAlgorithmException("No certificate signature algorithm: " + algorithm);
		}
		return new AlgorithmId(oid);
	}

	/**
	 * The object identifier in dotted form.
	 */
	public String getOID() {
		return oid;
	}

	byte[] encode() {
		return Der.sequence(Der.objectIdentifier(oid), Der.encode(Der.NULL));
	}

	@Override
	public String toString() {
		return oid;
	}

	private static final Map<String, String> SIGNATURE_ALGORITHMS = new TreeMap<String, String>();
	static {
		SIGNATURE_ALGORITHMS.put("MD5WITHRSA", md5WithRSAEncryption_oid);
		SIGNATURE_ALGORITHMS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
		SIGNATURE_ALGORITHMS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
		SIGNATURE_ALGORITHMS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
		SIGNATURE_ALGORITHMS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
	}
}
