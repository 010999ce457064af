package oracle.dbtools.json;

/**
 * The options of writing JSON text.
 */
public final class JSONOptions {

	/**
	 * Compact text.
	 */
	public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();

	private JSONOptions() {
	}
}
