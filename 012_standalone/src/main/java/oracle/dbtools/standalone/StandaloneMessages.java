package oracle.dbtools.standalone;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the standalone command: its help, its prompts and its errors.
 */
public class StandaloneMessages {

	private static final String BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages";

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
			StandaloneMessages.class.getClassLoader());

	private StandaloneMessages() {
	}

	/**
	 * The text of {@code key}, or {@code !key!} when the bundle has no such key.
	 */
	public static String get(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
