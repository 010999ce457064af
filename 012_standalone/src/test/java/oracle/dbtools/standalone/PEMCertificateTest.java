package oracle.dbtools.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import org.eclipse.jetty.util.resource.Resource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PEMCertificateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A pair read from DER files, or with a PKCS#1 key, is stored as the same PEM pair; a key of
	 * no known form is an IOException.
	 */
	@Test
	public void certificatesAndKeysAreReadAsPemOrDerAndPkcs8OrPkcs1() throws Exception {
		Resource dir = Resource.newResource(folder.getRoot());
		PEMCertificate.selfSigned("localhost", Duration.ofDays(1)).write(dir, "pem");
		String certificate = text("pem.pem");
		String key = text("pem-key.pem");
		byte[] pkcs8 = der(key);
		write("cert.der", der(certificate));
		write("key.der", pkcs8);
		// the PKCS#1 key that the PKCS#8 one holds after its 26-byte head
		write("key-rsa.pem", ("-----BEGIN RSA PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))
				+ "\n-----END RSA PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));

		PEMCertificate.read(dir.addPath("cert.der"), dir.addPath("key.der")).write(dir, "der");
		assertEquals(certificate, text("der.pem"));
		assertEquals(key, text("der-key.pem"));
		PEMCertificate.read(dir.addPath("pem.pem"), dir.addPath("key-rsa.pem")).write(dir, "rsa");
		assertEquals(key, text("rsa-key.pem"));
		try {
			PEMCertificate.read(dir.addPath("pem.pem"), dir.addPath("cert.der"));
			fail();
		} catch (IOException e) {
			// a certificate is no key
		}
	}

	private String text(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.US_ASCII);
	}

	private void write(String name, byte[] content) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), content);
	}

	private static byte[] der(String pem) {
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}
}
