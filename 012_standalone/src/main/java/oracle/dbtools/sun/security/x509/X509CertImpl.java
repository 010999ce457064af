package oracle.dbtools.sun.security.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate built from an {@link X509CertInfo} and signed by {@link #sign}. Once
 * signed, it answers as the platform's certificate of the same encoding does.
 */
public class X509CertImpl extends X509Certificate {

	/** The name under which {@link #get} gives the signature's {@link AlgorithmId}. */
	public static final String SIG_ALG = "x509.algorithm";

	private final X509CertInfo info;
	private AlgorithmId signatureAlgorithm;
	private byte[] encoded;
	private X509Certificate parsed;

	public X509CertImpl(final X509CertInfo info) {
		this.info = info;
	}

	/**
	 * Signs the info with {@code key} by {@code algorithm}, e.g. {@code SHA256withRSA}. The info
	 * should name the same algorithm, or the result is no valid certificate.
	 */
	public void sign(final PrivateKey key, final String algorithm)
			throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		final AlgorithmId id = AlgorithmId.get(algorithm);
		final byte[] tbs = info.encode();
		final Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key);
		signature.update(tbs);
		encoded = Der.sequence(tbs, id.encode(), Der.bitString(signature.sign()));
		signatureAlgorithm = id;
		parsed = null;
	}

	/**
	 * The attribute {@code name}: {@link #SIG_ALG}, once signed.
	 *
	 * @throws CertificateParsingException for any other name, or before it is signed
	 */
	public Object get(final String name) throws CertificateParsingException {
		if (SIG_ALG.equals(name) && signatureAlgorithm != null) {
			return signatureAlgorithm;
		}
		throw new CertificateParsingException("No attribute " + name);
	}

	/**
	 * The platform's reading of the signed encoding.
	 *
	 * @throws IllegalStateException before it is signed, or when the signed info and the
	 *         signature name different algorithms
	 */
	private X509Certificate parsed() {
		if (parsed == null) {
			if (encoded == null) {
				throw new IllegalStateException("The certificate is not signed");
			}
			try {
				parsed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
			} catch (CertificateException e) {
				throw new IllegalStateException(e);
			}
		}
		return parsed;
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		if (encoded == null) {
			throw new CertificateEncodingException("The certificate is not signed");
		}
		return encoded.clone();
	}

	@Override
	public void verify(final PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		parsed().verify(key);
	}

	@Override
	public void verify(final PublicKey key, final String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		parsed().verify(key, sigProvider);
	}

	@Override
	public String toString() {
		return encoded == null ? "Unsigned X.509 certificate" : parsed().toString();
	}

	@Override
	public PublicKey getPublicKey() {
		return parsed().getPublicKey();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		parsed().checkValidity();
	}

	@Override
	public void checkValidity(final Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		parsed().checkValidity(date);
	}

	@Override
	public int getVersion() {
		return parsed().getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return parsed().getSerialNumber();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Principal getIssuerDN() {
		return parsed().getIssuerDN();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return parsed().getIssuerX500Principal();
	}

	@Override
	@SuppressWarnings("deprecation")
	public Principal getSubjectDN() {
		return parsed().getSubjectDN();
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return parsed().getSubjectX500Principal();
	}

	@Override
	public Date getNotBefore() {
		return parsed().getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return parsed().getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return parsed().getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return parsed().getSignature();
	}

	@Override
	public String getSigAlgName() {
		return parsed().getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return parsed().getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return parsed().getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return parsed().getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return parsed().getSubjectUniqueID();
	}

	@Override
	public boolean[] getKeyUsage() {
		return parsed().getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		return parsed().getExtendedKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return parsed().getBasicConstraints();
	}

	@Override
	public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
		return parsed().getSubjectAlternativeNames();
	}

	@Override
	public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
		return parsed().getIssuerAlternativeNames();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return parsed().hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return parsed().getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return parsed().getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(final String oid) {
		return parsed().getExtensionValue(oid);
	}
}
