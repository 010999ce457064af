package oracle.dbtools.common.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A length of time, e.g. {@code 15m}.
 */
public final class TimeDuration {

	public TimeDuration(long duration, TimeUnit unit) {
		if (unit == null) {
			throw new IllegalArgumentException("The time unit is missing");
		}
		this.duration = duration;
		this.unit = unit;
	}

	/**
	 * Parses a whole number followed by a unit: {@code ms}, {@code s}, {@code m}, {@code h} or
	 * {@code d} (blanks between them and upper case are allowed); a number without a unit is in
	 * milliseconds.
	 *
	 * @throws IllegalArgumentException if the text is not a duration
	 */
	public static TimeDuration parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("No duration given");
		}
		String value = text.trim().toLowerCase(Locale.ROOT);
		int end = 0;
		while (end < value.length() && Character.isDigit(value.charAt(end))) {
			++end;
		}
		if (end == 0) {
			throw new IllegalArgumentException("Not a duration: " + text);
		}
		long amount;
		try {
			amount = Long.parseLong(value.substring(0, end));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a duration: " + text, e);
		}
		TimeUnit unit;
		switch (value.substring(end).trim()) {
		case "":
		case "ms":
			unit = TimeUnit.MILLISECONDS;
			break;
		case "s":
			unit = TimeUnit.SECONDS;
			break;
		case "m":
			unit = TimeUnit.MINUTES;
			break;
		case "h":
			unit = TimeUnit.HOURS;
			break;
		case "d":
			unit = TimeUnit.DAYS;
			break;
		default:
			throw new IllegalArgumentException("Not a duration: " + text);
		}
		return new TimeDuration(amount, unit);
	}

	public long toMillis() {
		return unit.toMillis(duration);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeDuration && toMillis() == ((TimeDuration) obj).toMillis();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(toMillis());
	}

	@Override
	public String toString() {
		return duration + SUFFIXES[unit.ordinal()];
	}

	private static final String[] SUFFIXES = { "ns", "us", "ms", "s", "m", "h", "d" };
	private final long duration;
	private final TimeUnit unit;
}
