/*
 * Authorization constraint that stores the one identity domain given to its constructor; the code
 * here only keeps it and shows it in toString.
 */
package oracle.dbtools.auth.domain;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorizes only principals of one identity domain.
 */
public class IdentityDomainConstraint implements AuthorizationConstraint {

	public IdentityDomainConstraint(IdentityDomain identityDomain) {
		this.identityDomain = identityDomain;
	}

	@Override
	public String toString() {
		return "IdentityDomainConstraint [" + identityDomain + "]";
	}

	private final IdentityDomain identityDomain;
}
