package oracle.dbtools.auth.domain;

/**
 * The identity domain that users are authenticated in. {@link #none()} stands for no particular
 * domain.
 */
public final class IdentityDomain {

	private IdentityDomain(String name) {
		this.name = name;
	}

	/**
	 * No identity domain.
	 */
	public static IdentityDomain none() {
		return NONE;
	}

	/**
	 * @return false for {@link #none()}
	 */
	public boolean hasIdentityDomain() {
		return name != null;
	}

	@Override
	public String toString() {
		return hasIdentityDomain() ? name : "<none>";
	}

	private static final IdentityDomain NONE = new IdentityDomain(null);

	private final String name;
}
