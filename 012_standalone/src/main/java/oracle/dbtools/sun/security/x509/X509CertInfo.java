package oracle.dbtools.sun.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;

/**
 * The signed part of an X.509 certificate (the TBSCertificate of RFC 5280, 4.1), set attribute
 * by attribute; every attribute must be set before it is encoded. No extensions.
 */
public class X509CertInfo {

	public static final String VERSION = "version";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String ALGORITHM_ID = "algorithmID";
	public static final String ISSUER = "issuer";
	public static final String VALIDITY = "validity";
	public static final String SUBJECT = "subject";
	public static final String KEY = "key";

	private CertificateVersion version;
	private CertificateSerialNumber serialNumber;
	private CertificateAlgorithmId algorithmId;
	private CertificateIssuerName issuer;
	private CertificateValidity validity;
	private CertificateSubjectName subject;
	private CertificateX509Key key;

	/**
	 * Sets the attribute {@code name} (one of the constants of this class), or, named
	 * {@code algorithmID.algorithm}, the {@link AlgorithmId} of the signature algorithm attribute.
	 *
	 * @throws CertificateException when there is no such attribute or {@code value} is not of its
	 *         type
	 */
	public void set(final String name, final Object value) throws CertificateException, IOException {
		try {
			if (VERSION.equals(name)) {
				version = (CertificateVersion) value;
			} else if (SERIAL_NUMBER.equals(name)) {
				serialNumber = (CertificateSerialNumber) value;
			} else if (ALGORITHM_ID.equals(name)) {
				algorithmId = (CertificateAlgorithmId) value;
			} else if ((ALGORITHM_ID + "." + CertificateAlgorithmId.ALGORITHM).equals(name)) {
				algorithmId = new CertificateAlgorithmId((AlgorithmId) value);
			} else if (ISSUER.equals(name)) {
				issuer = (CertificateIssuerName) value;
			} else if (VALIDITY.equals(name)) {
				validity = (CertificateValidity) value;
			} else if (SUBJECT.equals(name)) {
				subject = (CertificateSubjectName) value;
			} else if (KEY.equals(name)) {
				key = (CertificateX509Key) value;
			} else {
				throw new CertificateException("No certificate attribute " + name);
			}
		} catch (ClassCastException e) {
			throw new CertificateException("Wrong type for the certificate attribute " + name, e);
		}
	}

	/**
	 * @throws CertificateException when an attribute is not set
	 */
	byte[] encode() throws CertificateException {
		if (version == null || serialNumber == null || algorithmId == null || issuer == null || validity == null
				|| subject == null || key == null) {
			throw new CertificateException("Incomplete certificate info");
		}
		// version 1, the default, is left out
		final byte[] encodedVersion = version.version == 0 ? new byte[0]
				: Der.encode(0xa0, Der.integer(BigInteger.valueOf(version.version)));
		return Der.sequence(
				encodedVersion,
				Der.integer(serialNumber.number),
				algorithmId.algorithm.encode(),
				issuer.name.encode(),
				validity.encode(),
				subject.name.encode(),
				key.key.getEncoded());
	}
}
