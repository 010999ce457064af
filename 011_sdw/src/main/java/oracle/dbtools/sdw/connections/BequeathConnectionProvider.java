/*
 * Opens a local OCI connection with an empty connect string and `internal_logon` set to `sysdba`,
 * turns off auto-commit and runs a trivial probe query before returning it.
 */
package oracle.dbtools.sdw.connections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.util.Closeables;
import oracle.jdbc.OracleConnection;

public class BequeathConnectionProvider implements BequeathConnection {

	@Override
	public Connection getBequeathConnection() throws SQLException {
		OracleConnection conn = null;
		Properties props=new Properties();
		props.put("internal_logon", "sysdba");
		conn = (OracleConnection) DriverManager.getConnection( "jdbc:oracle:oci8:@", props );
		try {
			conn.setAutoCommit(false);
			try (PreparedStatement probe = conn.prepareStatement("select 1 from dual")) {
				probe.execute();
			}
			return conn;
		}catch( SQLException e) {
			// A connection that cannot have auto-commit turned off or run the probe is closed
			// here, so the caller only ever receives a checked, open session; the original
			// SQLException is rethrown unchanged.
			Closeables.close(conn);
			throw e;
		}
	}

}
