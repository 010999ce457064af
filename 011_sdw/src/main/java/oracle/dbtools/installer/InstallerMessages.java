package oracle.dbtools.installer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the installer, from the bundle {@code oracle.dbtools.installer.InstallerMessages}.
 */
public final class InstallerMessages {

	/**
	 * The text of the key formatted with the arguments ({@link MessageFormat}); {@code !key!} when
	 * the bundle has no such key.
	 */
	public static String format(String key, Object... arguments) {
		try {
			return MessageFormat.format(ResourceBundle.getBundle(InstallerMessages.class.getName(), Locale.getDefault(),
					InstallerMessages.class.getClassLoader()).getString(key), arguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	private InstallerMessages() {
	}
}
