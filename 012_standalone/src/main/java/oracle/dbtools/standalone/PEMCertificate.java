package oracle.dbtools.standalone;

import static oracle.dbtools.common.util.Closeables.close;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import oracle.dbtools.common.util.Files;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A TLS certificate and its private key. They are read from a certificate file and a PKCS#8 key
 * file, each PEM or DER, and stored as a pair of PEM files named after a base name:
 * {@code <base>.pem} and {@code <base>-key.pem}.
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
	 * A new self-signed certificate for {@code hostName}, valid from now for {@code validity}.
	 *
	 * @throws UnsupportedOperationException always: no certificate generator is available yet, so
	 *         HTTPS needs a certificate and key supplied through ssl.cert and ssl.cert.key
	 */
	static PEMCertificate selfSigned(final String hostName, final Duration validity) {
		throw new UnsupportedOperationException("A self-signed certificate cannot be generated; give the certificate and key files");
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
			return KeyFactory.getInstance("EC").generatePrivate(spec);
		}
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
	private static final String KEY_SUFFIX = "-key.pem";
	private static final String PEM_BEGIN = "-----BEGIN";
	private static final String PEM_END = "-----END";
}
