package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message looked up by key in the resource bundle named after a class (the bundle's base name is
 * the class's name), falling back to a default text, and formatted with {@link MessageFormat} when
 * it has arguments.
 */
public class TranslatableMessage implements Translatable {

	public TranslatableMessage(Class<?> bundleType, String key, String defaultText, Object... args) {
		this.bundleType = bundleType;
		this.key = key;
		this.defaultText = defaultText;
		this.args = args == null ? new Object[0] : args;
	}

	@Override
	public String toString(Locale locale) {
		String text = defaultText;
		try {
			text = ResourceBundle.getBundle(bundleType.getName(), locale, bundleType.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			// no bundle or no such key: the default text is used
		}
		// Only a message with arguments goes through MessageFormat, so quotes in plain texts stay.
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}

	@Override
	public String toString() {
		return toString(Locale.getDefault());
	}

	private final Class<?> bundleType;
	private final String key;
	private final String defaultText;
	private final Object[] args;
}
