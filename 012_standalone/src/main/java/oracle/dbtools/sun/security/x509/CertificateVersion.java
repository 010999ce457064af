package oracle.dbtools.sun.security.x509;

import java.io.IOException;

/**
 * The version attribute of a certificate's info.
 */
public class CertificateVersion {

	/** X.509 version 3, encoded as 2. */
	public static final int V3 = 2;

	final int version;

	/**
	 * @throws IOException when {@code version} is not 0 (version 1) to {@link #V3}
	 */
	public CertificateVersion(final int version) throws IOException {
		if (version < 0 || version > V3) {
			throw new IOException("Not an X.509 version: " + version);
		}
		this.version = version;
	}
}
