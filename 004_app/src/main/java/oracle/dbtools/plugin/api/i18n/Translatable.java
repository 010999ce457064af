package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * A message that can be rendered in the language of a locale.
 */
public interface Translatable {

	/**
	 * Returns the text of the message in the given locale, or in the default text when the locale
	 * has no translation.
	 */
	String toString(Locale locale);
}
