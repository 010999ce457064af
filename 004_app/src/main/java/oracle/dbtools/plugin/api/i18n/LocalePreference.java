package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * The locales a user prefers, most preferred first.
 */
public interface LocalePreference {

	Iterable<Locale> locales();
}
