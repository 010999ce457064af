package oracle.dbtools.injector;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import oracle.dbtools.injector.impl.InjectorMessages;

/**
 * A message of the injector: its key in {@link InjectorMessages}, a fallback pattern used when the
 * bundle lacks the key, and the arguments.
 */
public final class InjectorLocalizable implements Serializable {

	InjectorLocalizable(final String key, final String defaultPattern, final Object... args) {
		this.key = key;
		this.defaultPattern = defaultPattern;
		this.args = args == null ? new Object[0] : args.clone();
	}

	public String key() {
		return key;
	}

	/**
	 * The text from the bundle, or from the fallback pattern.
	 */
	@Override
	public String toString() {
		final ResourceBundle bundle = InjectorMessages.getBundle();
		final String pattern = bundle.containsKey(key) ? bundle.getString(key) : defaultPattern;
		return MessageFormat.format(pattern, args);
	}

	private static final long serialVersionUID = 1L;

	private final Object[] args;
	private final String defaultPattern;
	private final String key;
}
