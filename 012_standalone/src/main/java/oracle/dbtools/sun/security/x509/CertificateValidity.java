package oracle.dbtools.sun.security.x509;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * The validity attribute of a certificate's info: the first and the last instant it is valid, to
 * the second.
 */
public class CertificateValidity {

	private final Date from;
	private final Date to;

	public CertificateValidity(final Date from, final Date to) {
		this.from = from;
		this.to = to;
	}

	byte[] encode() {
		return Der.sequence(time(from), time(to));
	}

	/**
	 * UTCTime for the years 1950 to 2049, GeneralizedTime otherwise (RFC 5280, 4.1.2.5).
	 */
	private static byte[] time(final Date date) {
		final ZonedDateTime time = date.toInstant().atZone(ZoneOffset.UTC);
		if (time.getYear() >= 1950 && time.getYear() < 2050) {
			return Der.string(Der.UTC_TIME, UTC_TIME.format(time));
		}
		return Der.string(Der.GENERALIZED_TIME, GENERALIZED_TIME.format(time));
	}

	private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
	private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");
}
