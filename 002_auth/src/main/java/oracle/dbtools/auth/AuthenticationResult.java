package oracle.dbtools.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.auth.domain.IdentityDomain;

/**
 * The outcome of one {@link Authenticator}.
 */
public final class AuthenticationResult {

	/**
	 * The kinds of outcome.
	 */
	public enum Status {
		/** The authenticator does not know the user: try the next one. */
		UNKNOWN,
		/** The user is known but the credentials are wrong. */
		INVALID,
		/** The user may not log in now, e.g. because the account is locked. */
		NOT_AUTHORIZED,
		/** The credentials are good. */
		VALID
	}

	private AuthenticationResult(Status status, String user, List<String> roles, IdentityDomain identityDomain,
			String reason) {
		this.status = status;
		this.user = user;
		this.roles = roles;
		this.identityDomain = identityDomain;
		this.reason = reason;
	}

	public static AuthenticationResult unknown() {
		return UNKNOWN;
	}

	public static AuthenticationResult invalid() {
		return INVALID;
	}

	/**
	 * @param reason why the user may not log in, or null
	 */
	public static AuthenticationResult notAuthorized(String reason) {
		return new AuthenticationResult(Status.NOT_AUTHORIZED, null, NO_ROLES, IdentityDomain.none(), reason);
	}

	/**
	 * Starts a valid result for the user.
	 */
	public static Builder valid(String user) {
		return new Builder(user);
	}

	public Status status() {
		return status;
	}

	/**
	 * The name of the authenticated user; null unless {@link #status()} is {@link Status#VALID}.
	 */
	public String user() {
		return user;
	}

	/**
	 * The roles of the authenticated user.
	 */
	public List<String> roles() {
		return roles;
	}

	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	/**
	 * Why the user was not authorized, or null.
	 */
	public String reason() {
		return reason;
	}

	@Override
	public String toString() {
		return "AuthenticationResult [status=" + status + ", user=" + user + ", roles=" + roles + ", identityDomain="
				+ identityDomain + "]";
	}

	/**
	 * Builds a valid result.
	 */
	public static final class Builder {

		private Builder(String user) {
			this.user = user;
		}

		/**
		 * Adds roles held by the user.
		 */
		public Builder add(String... roles) {
			Collections.addAll(this.roles, roles);
			return this;
		}

		/**
		 * The identity domain the user was authenticated in; null stands for
		 * {@link IdentityDomain#none()}.
		 */
		public Builder identityDomain(IdentityDomain identityDomain) {
			this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
			return this;
		}

		public AuthenticationResult build() {
			return new AuthenticationResult(Status.VALID, user, Collections.unmodifiableList(new ArrayList<String>(roles)),
					identityDomain, null);
		}

		private final String user;
		private final List<String> roles = new ArrayList<String>();
		private IdentityDomain identityDomain = IdentityDomain.none();
	}

	private static final List<String> NO_ROLES = Collections.emptyList();
	private static final AuthenticationResult UNKNOWN = new AuthenticationResult(Status.UNKNOWN, null, NO_ROLES,
			IdentityDomain.none(), null);
	private static final AuthenticationResult INVALID = new AuthenticationResult(Status.INVALID, null, NO_ROLES,
			IdentityDomain.none(), null);

	private final Status status;
	private final String user;
	private final List<String> roles;
	private final IdentityDomain identityDomain;
	private final String reason;
}
