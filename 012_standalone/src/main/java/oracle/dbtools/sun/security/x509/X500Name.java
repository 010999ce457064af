package oracle.dbtools.sun.security.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A distinguished name given as text, e.g. {@code CN=example.com, O=Example, C=US}: attributes
 * CN, OU, O, L, ST and C, separated by commas, most specific first (RFC 4514), a comma inside a
 * value escaped with a backslash.
 */
public class X500Name {

	private final byte[] encoded;

	/**
	 * @throws IOException when {@code dn} is not such a name
	 */
	public X500Name(final String dn) throws IOException {
		final List<byte[]> rdns = new ArrayList<byte[]>();
		for (final String attribute : split(dn)) {
			final int equals = attribute.indexOf('=');
			final String type = equals < 0 ? null : ATTRIBUTE_TYPES.get(attribute.substring(0, equals).trim().toUpperCase(Locale.ROOT));
			if (type == null) {
				throw new IOException("Not a distinguished name: " + dn);
			}
			final String value = attribute.substring(equals + 1).trim();
			final int tag = "2.5.4.6".equals(type) ? Der.PRINTABLE_STRING : Der.UTF8_STRING;
			// the encoding lists them the other way round, from the country down to the common name
			rdns.add(0, Der.encode(Der.SET, Der.sequence(Der.objectIdentifier(type), Der.string(tag, value))));
		}
		this.encoded = Der.sequence(rdns.toArray(new byte[rdns.size()][]));
	}

	byte[] encode() {
		return encoded.clone();
	}

	private static List<String> split(final String dn) {
		final List<String> attributes = new ArrayList<String>();
		final StringBuilder attribute = new StringBuilder();
		for (int i = 0; i < dn.length(); i++) {
			final char c = dn.charAt(i);
			if (c == '\\' && i + 1 < dn.length()) {
				attribute.append(dn.charAt(++i));
			} else if (c == ',') {
				attributes.add(attribute.toString());
				attribute.setLength(0);
			} else {
				attribute.append(c);
			}
		}
		attributes.add(attribute.toString());
		return attributes;
	}

	private static final Map<String, String> ATTRIBUTE_TYPES = new TreeMap<String, String>();
	static {
		ATTRIBUTE_TYPES.put("CN", "2.5.4.3");
		ATTRIBUTE_TYPES.put("C", "2.5.4.6");
		ATTRIBUTE_TYPES.put("L", "2.5.4.7");
		ATTRIBUTE_TYPES.put("ST", "2.5.4.8");
		ATTRIBUTE_TYPES.put("O", "2.5.4.10");
		ATTRIBUTE_TYPES.put("OU", "2.5.4.11");
	}
}
