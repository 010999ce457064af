package oracle.dbtools.sdw;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.jdbc.OracleDriver;

/**
 * Points the stand-in Oracle driver at the emulated database, as {@code -Doracle.jdbc.url} does for
 * a run.
 */
public final class EmulatedDatabase {

	public static void use() {
		System.setProperty(OracleDriver.TARGET_PROPERTY, OracleEmulator.url());
	}

	private EmulatedDatabase() {
	}
}
