// Stand-in for the SQL tooling library's utilities (outside code): translations of the texts of XML descriptions.
package oracle.dbtools.raptor.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translations of the texts of an XML description, from a resource bundle keyed by the id of the
 * element the text belongs to.
 */
public class XLIFFHelper {

	public XLIFFHelper(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * The translation of the text with the key, or the text itself when there is none.
	 */
	public String getTranslation(String key, String text) {
		if (key == null || bundle == null) {
			return text;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return text;
		}
	}

	private final ResourceBundle bundle;
}
