package oracle.dbtools.common.util;

/**
 * Helpers for exceptions and stack traces.
 */
public final class Throwables {

	/**
	 * Appends the frames, one a line, each preceded by a tab and "at ".
	 */
	public static void stackTrace(StringBuilder b, StackTraceElement[] frames) {
		if (frames != null) {
			for (StackTraceElement frame : frames) {
				b.append("\tat ").append(frame).append('\n');
			}
		}
	}

	private Throwables() {
	}
}
