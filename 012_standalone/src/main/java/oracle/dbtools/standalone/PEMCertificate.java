package oracle.dbtools.standalone;

import static oracle.dbtools.common.util.Closeables.close;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.sun.security.x509.AlgorithmId;
import oracle.dbtools.sun.security.x509.CertificateAlgorithmId;
import oracle.dbtools.sun.security.x509.CertificateIssuerName;
import oracle.dbtools.sun.security.x509.CertificateSerialNumber;
import oracle.dbtools.sun.security.x509.CertificateSubjectName;
import oracle.dbtools.sun.security.x509.CertificateValidity;
import oracle.dbtools.sun.security.x509.CertificateVersion;
import oracle.dbtools.sun.security.x509.CertificateX509Key;
import oracle.dbtools.sun.security.x509.X500Name;
import oracle.dbtools.sun.security.x509.X509CertImpl;
import oracle.dbtools.sun.security.x509.X509CertInfo;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A TLS certificate and its private key. They are read from a certificate file and a key file
 * (PKCS#8, or PKCS#1 for RSA), each PEM or DER, or made self-signed, and stored as a pair of PEM
 * files named after a base name: {@code <base>.pem} and {@code <base>-key.pem}.
 */
class PEMCertificate {

	private final X509Certificate certificate;
	private final PrivateKey key;

	PEMCertificate(final X509Certificate certificate, final PrivateKey key) {
		this.certificate = certificate;
		this.key = key;
	}

	/**
	 * True when both files are given and exist.
	 */
	static boolean exists(final Resource certificate, final Resource key) {
		return certificate != null && key != null && certificate.exists() && key.exists();
	}

	/**
	 * True when the pair named {@code baseName} is stored in {@code folder}.
	 */
	static boolean exists(final Resource folder, final String baseName) throws IOException {
		return exists(folder.addPath(baseName + CERTIFICATE_SUFFIX), folder.addPath(baseName + KEY_SUFFIX));
	}

	static PEMCertificate read(final Resource certificate, final Resource key) throws IOException {
		try {
			final CertificateFactory factory = CertificateFactory.getInstance("X.509");
			final X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der(bytes(certificate))));
			return new PEMCertificate(cert, privateKey(new PKCS8EncodedKeySpec(der(bytes(key)))));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException("Cannot read the certificate " + certificate + " with the key " + key, e);
		}
	}

	static PEMCertificate read(final Resource folder, final String baseName) throws IOException {
		return read(folder.addPath(baseName + CERTIFICATE_SUFFIX), folder.addPath(baseName + KEY_SUFFIX));
	}

	/**
	 * A new self-signed certificate for {@code CN=<hostName>} with a new 2048-bit RSA key, signed
	 * with SHA256withRSA, valid from now for {@code validity} in whole days.
	 *
	 * @throws IOException when the key or the certificate cannot be made
	 */
	static PEMCertificate selfSigned(final String hostName, final Duration validity) throws IOException {
		try {
			Pair<X509Certificate, PrivateKey> cert = generateCertificate("CN=" + hostName, (int) validity.toDays(), "SHA256withRSA");
			return new PEMCertificate(cert.first(), cert.second());
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not create certificate", e);
		}
	}

	void checkValidity() throws CertificateException {
		certificate.checkValidity();
	}

	/**
	 * Stores the pair in {@code folder} under {@code baseName}, replacing a stored one.
	 */
	void write(final Resource folder, final String baseName) throws IOException {
		final File dir = folder.getFile();
		if (dir == null) {
			throw new IOException("Not a folder: " + folder);
		}
		try {
			write(Files.file(dir, baseName + CERTIFICATE_SUFFIX), "CERTIFICATE", certificate.getEncoded());
		} catch (CertificateException e) {
			throw new IOException(e);
		}
		write(Files.file(dir, baseName + KEY_SUFFIX), "PRIVATE KEY", key.getEncoded());
	}

	/**
	 * Makes the pair the key material of {@code factory}, through a keystore kept in memory.
	 */
	void configure(final SslContextFactory factory) {
		final String password = Long.toString(new SecureRandom().nextLong(), 36);
		try {
			final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setKeyEntry("certificate", key, password.toCharArray(), new Certificate[] { certificate });
			factory.setKeyStore(keyStore);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(e);
		}
		factory.setKeyStorePassword(password);
		factory.setKeyManagerPassword(password);
	}

	private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		/*
		* Generate the RSA key pair
		*/
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		return keyPairGenerator.generateKeyPair();
	}

	private static Pair<X509Certificate, PrivateKey> generateCertificate(String distinguishedName, int duration, String algorithm) throws GeneralSecurityException, IOException {

		/* self-signed keypair */
		KeyPair pair = null;
		try {
			pair = generateKeyPair();
		} catch (NoSuchAlgorithmException e1) {
			throw new NoSuchAlgorithmException("Unable to create KeyPair for KeyStore", e1);
		}

		// Prepare the information required for generating an X.509 certificate.
		Date from = new Date();
		// duration is multiplied by a long literal so the product is computed in long. 365 days is
		// 31,536,000,000 ms, which would overflow int.
		Date to = new Date(from.getTime() + duration * 86400000l);

		PrivateKey privkey = pair.getPrivate();

		X509CertInfo certInfo = new X509CertInfo();
		AlgorithmId algo = new AlgorithmId(AlgorithmId.md5WithRSAEncryption_oid);
		CertificateValidity interval = new CertificateValidity(from, to);
		// 64 random bits give a non-negative serial in 0 to 2^64-1.
		BigInteger sn = new BigInteger(64, new SecureRandom());
		X500Name owner = new X500Name(distinguishedName);

		certInfo.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
		certInfo.set(X509CertInfo.VALIDITY, interval);
		certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
		certInfo.set(X509CertInfo.SUBJECT, new CertificateSubjectName(owner));
		certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));
		certInfo.set(X509CertInfo.ISSUER, new CertificateIssuerName(owner));
		certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));

		X509CertImpl certificate = new X509CertImpl(certInfo);

		certificate.sign(privkey, algorithm);

		// Re-sign with the algorithm actually used for the signature
		algo = (AlgorithmId) certificate.get(X509CertImpl.SIG_ALG);
		// X.509 requires the algorithm inside the signed info to equal the outer signature algorithm.
		// The first sign() only serves to learn the AlgorithmId that 'algorithm' maps to, which then
		// replaces the one set above.
		certInfo.set(X509CertInfo.ALGORITHM_ID + "." + CertificateAlgorithmId.ALGORITHM, algo);

		certificate = new X509CertImpl(certInfo);

		certificate.sign(privkey, algorithm);

		return Pair.pair(certificate, pair.getPrivate());
	}

	private static byte[] bytes(final Resource resource) throws IOException {
		InputStream in = null;
		try {
			in = resource.getInputStream();
			return in.readAllBytes();
		} finally {
			close(in);
		}
	}

	/**
	 * The DER content of PEM text (the Base64 between its BEGIN and END lines), or the content
	 * itself when it is not PEM.
	 */
	private static byte[] der(final byte[] content) {
		final String text = new String(content, StandardCharsets.ISO_8859_1);
		final int begin = text.indexOf(PEM_BEGIN);
		if (begin < 0) {
			return content;
		}
		final int body = text.indexOf('\n', begin) + 1;
		final int end = text.indexOf(PEM_END, body);
		if (body == 0 || end < 0) {
			throw new IllegalArgumentException("Incomplete PEM text");
		}
		return Base64.getMimeDecoder().decode(text.substring(body, end));
	}

	private static PrivateKey privateKey(final PKCS8EncodedKeySpec spec) throws GeneralSecurityException {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (InvalidKeySpecException e) {
			try {
				return KeyFactory.getInstance("EC").generatePrivate(spec);
			} catch (InvalidKeySpecException notEC) {
				// a PKCS#1 RSA key, e.g. PEM "RSA PRIVATE KEY"
				return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8(spec.getEncoded())));
			}
		}
	}

	/**
	 * A PKCS#1 RSA private key as the PKCS#8 PrivateKeyInfo that holds it.
	 */
	private static byte[] pkcs8(final byte[] pkcs1) {
		final byte[] key = derValue(0x04, pkcs1);
		final byte[] info = Arrays.copyOf(RSA_KEY_INFO_HEAD, RSA_KEY_INFO_HEAD.length + key.length);
		System.arraycopy(key, 0, info, RSA_KEY_INFO_HEAD.length, key.length);
		return derValue(0x30, info);
	}

	/**
	 * The DER encoding of {@code value} under {@code tag}.
	 */
	private static byte[] derValue(final int tag, final byte[] value) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (value.length < 0x80) {
			out.write(value.length);
		} else {
			final int octets = value.length < 0x100 ? 1 : value.length < 0x10000 ? 2 : 3;
			out.write(0x80 | octets);
			for (int i = octets - 1; i >= 0; i--) {
				out.write(value.length >>> (8 * i));
			}
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static void write(final File file, final String type, final byte[] der) throws IOException {
		final String pem = PEM_BEGIN + " " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n" + PEM_END + " " + type + "-----\n";
		OutputStream out = null;
		try {
			out = Files.outputStream(file);
			out.write(pem.getBytes(StandardCharsets.US_ASCII));
		} finally {
			close(out);
		}
	}

	private static final String CERTIFICATE_SUFFIX = ".pem";
	// PrivateKeyInfo up to the key: version 0, AlgorithmIdentifier rsaEncryption with NULL parameters
	private static final byte[] RSA_KEY_INFO_HEAD = { 0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };
	private static final String KEY_SUFFIX = "-key.pem";
	private static final String PEM_BEGIN = "-----BEGIN";
	private static final String PEM_END = "-----END";
}
