package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

/**
 * Checks the credentials that a {@link CallbackHandler} supplies.
 */
public interface Authenticator {

	/**
	 * Asks the handler for the credentials and checks them. The handler must accept
	 * {@link javax.security.auth.callback.NameCallback},
	 * {@link javax.security.auth.callback.PasswordCallback} and
	 * {@link oracle.dbtools.auth.domain.IdentityDomainCallback}.
	 *
	 * @return {@link AuthenticationResult#unknown()} when this authenticator does not know the
	 *         user, so that the next authenticator can be tried
	 */
	AuthenticationResult authenticate(CallbackHandler callbackHandler);
}
