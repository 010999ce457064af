// Stand-in for the Oracle JDBC driver (outside code): reaches no server, hands every connection on to the JDBC URL in the system property oracle.jdbc.url.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * The driver of the {@code jdbc:oracle:thin:} and {@code jdbc:oracle:oci8:} URLs. It does not reach a
 * database server: each connection is opened on the JDBC URL given by the system property
 * {@value #TARGET_PROPERTY} (for example the project's emulated database), with the same properties.
 */
public class OracleDriver implements Driver {

	/**
	 * The system property that names the JDBC URL connections are handed on to.
	 */
	public static final String TARGET_PROPERTY = "oracle.jdbc.url";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String target = System.getProperty(TARGET_PROPERTY);
		if (target == null || target.trim().isEmpty()) {
			throw new SQLException("Cannot connect to " + url + ": no Oracle database is reachable from here; set the system property "
					+ TARGET_PROPERTY + " to the JDBC URL of the database to use instead", "08001");
		}
		if (acceptsURL(target)) {
			throw new SQLException("The system property " + TARGET_PROPERTY + " must name a database other than an Oracle URL: " + target, "08001");
		}
		Properties props = info == null ? new Properties() : info;
		// The drivers of this driver's own class loader come first, so a target driver that the
		// DriverManager did not load (another class loader) is still found.
		for (Driver driver : ServiceLoader.load(Driver.class, OracleDriver.class.getClassLoader())) {
			if (!(driver instanceof OracleDriver) && driver.acceptsURL(target)) {
				return driver.connect(target, props);
			}
		}
		return DriverManager.getConnection(target, props);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith("jdbc:oracle:thin:") || url.startsWith("jdbc:oracle:oci8:"));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
