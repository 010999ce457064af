package oracle.dbtools.auth;

/**
 * Base of the {@link Authenticator}s.
 */
public abstract class AuthenticatorBase implements Authenticator {

	/**
	 * Turns a failure of the callback handler into an unchecked exception, for the caller to
	 * throw.
	 */
	protected RuntimeException wrap(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new IllegalStateException(e.getMessage(), e);
	}
}
