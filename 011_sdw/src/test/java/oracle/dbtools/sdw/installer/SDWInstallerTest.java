/*
 * Runs sdw-installer twice through CommandLine.main against the emulated database. It then queries
 * the ORDS metadata to check that the schema was registered once, enabled, with its URL mapping.
 */
package oracle.dbtools.sdw.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.app.CommandLine;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.sdw.EmulatedDatabase;

/**
 * The {@code sdw-installer} command, run from the command line against the emulated database.
 */
public class SDWInstallerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void installsTheSchemaAndRegistersItInTheMetadata() throws Exception {
		EmulatedDatabase.use();
		System.setProperty("config.dir", folder.getRoot().getAbsolutePath());
		// An empty file in the temporary folder gives the archive URL that CommandLine.main is
		// passed.
		File archive = folder.newFile("ords.war");
		String[] args = { "sdw-installer", "--schema", "demo", "localhost", "1521", "svc", "sys", "secret" };
		CommandLine.main(archive.toURI().toURL(), args);
		// installing again changes nothing
		CommandLine.main(archive.toURI().toURL(), args);

		try (Connection conn = new OracleEmulator().getConnection("sys", "x");
				ResultSet rs = conn.createStatement().executeQuery("select s.parsing_schema, s.status, m.pattern "
						+ "from ords_metadata.ords_schemas s join ords_metadata.ords_url_mappings m on m.id = s.url_mapping_id "
						+ "where s.parsing_schema = 'DEMO'")) {
			assertTrue(rs.next());
			// The parsing schema is stored upper-cased as DEMO, while the URL pattern keeps the
			// lowercase name given on the command line.
			assertEquals("DEMO ENABLED demo", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			// A second row would mean that the repeated run registered the schema again.
			assertTrue(!rs.next());
		}
	}
}
