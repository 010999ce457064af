package oracle.dbtools.sun.security.x509;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The DER encodings (ITU-T X.690) that a certificate is built from: each method returns one
 * complete tag, length and value.
 */
final class Der {

	static final int INTEGER = 0x02;
	static final int BIT_STRING = 0x03;
	static final int NULL = 0x05;
	static final int OBJECT_IDENTIFIER = 0x06;
	static final int UTF8_STRING = 0x0c;
	static final int PRINTABLE_STRING = 0x13;
	static final int UTC_TIME = 0x17;
	static final int GENERALIZED_TIME = 0x18;
	static final int SEQUENCE = 0x30;
	static final int SET = 0x31;

	/**
	 * The value made of the given encodings, one after the other, under {@code tag}.
	 */
	static byte[] encode(final int tag, final byte[]... contents) {
		final ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (final byte[] content : contents) {
			value.write(content, 0, content.length);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		final int length = value.size();
		if (length < 0x80) {
			out.write(length);
		} else {
			final byte[] octets = BigInteger.valueOf(length).toByteArray();
			final int skip = octets[0] == 0 ? 1 : 0;
			out.write(0x80 | (octets.length - skip));
			out.write(octets, skip, octets.length - skip);
		}
		out.write(value.toByteArray(), 0, length);
		return out.toByteArray();
	}

	static byte[] sequence(final byte[]... contents) {
		return encode(SEQUENCE, contents);
	}

	static byte[] integer(final BigInteger value) {
		return encode(INTEGER, value.toByteArray());
	}

	/**
	 * A bit string of whole octets: no unused bits.
	 */
	static byte[] bitString(final byte[] octets) {
		return encode(BIT_STRING, new byte[] { 0 }, octets);
	}

	static byte[] string(final int tag, final String text) {
		return encode(tag, text.getBytes(tag == UTF8_STRING ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII));
	}

	/**
	 * An object identifier in dotted form, e.g. {@code 2.5.4.3}.
	 *
	 * @throws IllegalArgumentException when it is not one
	 */
	static byte[] objectIdentifier(final String oid) {
		final String[] arcs = oid.split("\\.");
		if (arcs.length < 2) {
			throw new IllegalArgumentException("Not an object identifier: " + oid);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			BigInteger arc = new BigInteger(arcs[i]);
			if (i == 1) {
				arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
			}
			if (arc.signum() < 0) {
				throw new IllegalArgumentException("Not an object identifier: " + oid);
			}
			// base 128, most significant group first, every group but the last with the high bit
			int groups = Math.max(1, (arc.bitLength() + 6) / 7);
			while (groups-- > 0) {
				final int group = arc.shiftRight(7 * groups).intValue() & 0x7f;
				out.write(groups > 0 ? group | 0x80 : group);
			}
		}
		return encode(OBJECT_IDENTIFIER, out.toByteArray());
	}

	private Der() {
	}
}
