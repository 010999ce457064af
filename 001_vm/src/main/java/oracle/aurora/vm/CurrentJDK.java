/*
 * Exposes a constant version string through one static method.
 */
package oracle.aurora.vm;

public class CurrentJDK {

	private static final String ver = "1.8.0_191";

	/**
	 * Returns the same fixed value on every call.
	 */
	public static String version() {
		return ver;
	}
}
