package oracle.dbtools.common.version;

/**
 * The product's name and version.
 */
public final class Version {

	public static final Version INSTANCE = new Version();

	private Version() {
	}

	public String getProductName() {
		return "Database REST server";
	}

	/**
	 * The short name, which is also the archive's name: {@code server.jar}.
	 */
	public String getProductAbbreviation() {
		return "server";
	}

	public String getVersion() {
		return "1.0";
	}
}
