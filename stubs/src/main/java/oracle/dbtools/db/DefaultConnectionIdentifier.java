// Stand-in for the SQL tooling library's connection support (outside code): what kind of database a connection reaches.
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The kind (product name) and version of the database of a connection, by which the variant of a
 * query that suits the connection is chosen. Unknown parts are null and -1.
 */
public final class DefaultConnectionIdentifier {

	/**
	 * Reads the connection's metadata; a null connection, or one whose metadata cannot be read,
	 * gives an identifier of unknown kind and version.
	 */
	public static DefaultConnectionIdentifier createIdentifier(Connection conn) {
		if (conn != null) {
			try {
				DatabaseMetaData md = conn.getMetaData();
				return new DefaultConnectionIdentifier(md.getDatabaseProductName(), md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion());
			} catch (SQLException | RuntimeException e) {
				// unknown
			}
		}
		return new DefaultConnectionIdentifier(null, -1, -1);
	}

	private DefaultConnectionIdentifier(String databaseType, int majorVersion, int minorVersion) {
		this.databaseType = databaseType;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	@Override
	public String toString() {
		return databaseType + " " + majorVersion + "." + minorVersion;
	}

	private final String databaseType;
	private final int majorVersion;
	private final int minorVersion;
}
