package oracle.dbtools.common.locale;

import java.util.Collections;
import java.util.Locale;

/**
 * Holder of the default locale preference: the JVM's default locale.
 */
public final class LocalePreference {

	public static final oracle.dbtools.plugin.api.i18n.LocalePreference DEFAULT = new oracle.dbtools.plugin.api.i18n.LocalePreference() {
		@Override
		public Iterable<Locale> locales() {
			return Collections.singletonList(Locale.getDefault());
		}
	};

	private LocalePreference() {
	}
}
