package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks a {@link javax.security.auth.callback.CallbackHandler} for the identity domain of the
 * user. A handler that knows none may leave it unset.
 */
public class IdentityDomainCallback implements Callback {

	/**
	 * @return the domain the handler set, or {@link IdentityDomain#none()}
	 */
	public IdentityDomain getIdentityDomain() {
		return identityDomain;
	}

	/**
	 * @param identityDomain null stands for {@link IdentityDomain#none()}
	 */
	public void setIdentityDomain(IdentityDomain identityDomain) {
		this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
	}

	private IdentityDomain identityDomain = IdentityDomain.none();
}
