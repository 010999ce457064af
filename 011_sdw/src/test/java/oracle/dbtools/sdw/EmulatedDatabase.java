package oracle.dbtools.sdw;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.jdbc.OracleDriver;

/**
 * Points the stand-in Oracle driver at the emulated database, as {@code -Doracle.jdbc.url} does for
 * a run.
 */
public final class EmulatedDatabase {

	public static void use() throws SQLException {
		System.setProperty(OracleDriver.TARGET_PROPERTY, OracleEmulator.url());
		// A web application stopped earlier in this JVM deregisters the drivers it finds.
		try {
			DriverManager.getDriver("jdbc:oracle:thin:@");
		} catch (SQLException e) {
			DriverManager.registerDriver(new OracleDriver());
		}
		try {
			DriverManager.getDriver(OracleEmulator.url());
		} catch (SQLException e) {
			DriverManager.registerDriver(new OracleEmulator());
		}
	}

	private EmulatedDatabase() {
	}
}
