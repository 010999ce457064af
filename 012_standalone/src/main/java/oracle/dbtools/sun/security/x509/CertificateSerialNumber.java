package oracle.dbtools.sun.security.x509;

import java.math.BigInteger;

/**
 * The serial number attribute of a certificate's info.
 */
public class CertificateSerialNumber {

	final BigInteger number;

	public CertificateSerialNumber(final BigInteger number) {
		this.number = number;
	}
}
