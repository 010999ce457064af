package oracle.dbtools.injector;

/**
 * A failure of the injector. Its message is rendered from an {@link InjectorLocalizable}.
 */
public class InjectorException extends RuntimeException {

	protected InjectorException(final InjectorLocalizable message) {
		this(message, null);
	}

	protected InjectorException(final InjectorLocalizable message, final Throwable cause) {
		super(message.key(), cause);
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message.toString();
	}

	/**
	 * @param key the {@link oracle.dbtools.injector.impl.InjectorMessages} key
	 * @param defaultPattern the MessageFormat pattern used when the bundle lacks the key
	 */
	protected static InjectorLocalizable message(final String key, final String defaultPattern, final Object... args) {
		return new InjectorLocalizable(key, defaultPattern, args);
	}

	private static final long serialVersionUID = 1L;

	private final InjectorLocalizable message;
}
