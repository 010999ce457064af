/*
 * Drives the pluggable database services over HTTP as admin. It checks both the scripts the
 * services return when getScript is set and the blocks they run otherwise. The class rule points
 * the Oracle driver at the emulated database, adds a PDB1 row to v$pdbs if none exists, and then
 * starts the server, so each test sees PDB1 open read write. script asserts status 200, the SQL
 * content type and an empty bind list, then returns statementText; contains then checks fragments
 * of that text. sessions counts the emulator's sessions as sys, so a test can compare the count
 * before and after a series of requests.
 */
package oracle.dbtools.sdw.dba;

import static oracle.dbtools.sdw.WebApplication.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.sdw.EmulatedDatabase;
import oracle.dbtools.sdw.WebApplication;

/**
 * The database services as the standalone server deploys them: SCListener and HttpEndpoint in
 * Jetty, reached below the pool folder {@code <conf>/jdbc/hr/} by a user with the administration
 * privilege, on the emulated database through the bequeath connection.
 */
public class DbaServicesTest {

	/**
	 * The path ends in /_sdwservices/, so the service names given to post are relative to it. The
	 * only user holds Listener Administrator.
	 */
	@ClassRule
	public static WebApplication app = new WebApplication("/hr/_sdwservices/", "admin;admin-pw;Listener Administrator") {
		@Override
		protected void before() throws Throwable {
			// Set before the server starts, so connections the application opens through the
			// Oracle driver target the emulated database.
			EmulatedDatabase.use();
			// a pluggable database besides the seed, open read write, to clone
			try (Connection conn = new OracleEmulator().getConnection("sys", "x")) {
				// The not exists guard keeps a second PDB1 row out if this statement runs again in
				// the same JVM.
				conn.createStatement().execute("insert into public.v$pdbs select 3, 3, 'PDB1', 'READ WRITE', 'NO' from dual"
						+ " where not exists (select 1 from public.v$pdbs where name = 'PDB1')");
			}
			super.before();
		}
	};

	@Test
	public void statusIsTheInstanceStatusAndOpenMode() throws Exception {
		// database/status takes an empty JSON object and answers with an items array of executed
		// statements.
		HttpURLConnection post = post("database/status", "application/json", "{}");
		assertEquals(200, post.getResponseCode());
		// The first item is a query whose resultSet rows carry a status column. The emulated
		// instance reports OPEN READ WRITE.
		JSONObject item = item(text(post.getInputStream()), 0);
		assertEquals("query", item.get("statementType"));
		JSONObject resultSet = (JSONObject) item.get("resultSet");
		assertEquals("OPEN READ WRITE", ((JSONObject) ((List<?>) resultSet.get("items")).get(0)).get("status"));
	}

	@Test
	public void eachOperationGivesItsScriptWithoutRunningIt() throws Exception {
		// With getScript set, create_pdb returns its script without running it. The admin password
		// appears unchanged inside double quotes.
		String create = script("create_pdb", "{\"pdbName\":\"PDB3\",\"adminName\":\"admin\",\"adminPwd\":\"пароль\","
				+ "\"fileNameConversions\":\"('/u01/seed/','/u01/pdb3/')\",\"unlimitedStorage\":false,\"reuseTempFile\":true,"
				+ "\"totalSize\":\"2G\",\"tempSize\":\"100M\",\"getScript\":\"true\"}");
		// Inside the EXECUTE IMMEDIATE strings, single quotes are doubled, so '/u01/seed/' becomes
		// ''/u01/seed/''. The final OPEN is a plain statement ended by a slash.
		contains(create, "EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"PDB3\"", "ADMIN USER \"admin\" IDENTIFIED BY \"пароль\"",
				"STORAGE ( MAXSIZE 2G MAX_SHARED_TEMP_SIZE 100M )", "TEMPFILE REUSE", "FILE_NAME_CONVERT=(''/u01/seed/'',''/u01/pdb3/'')';",
				"ALTER PLUGGABLE DATABASE \"PDB3\" OPEN READ WRITE\n/");

		// PDB1 is open read write: it is reopened read only for the clone, then restored
		String clone = script("clone_pdb", "{\"pdbName\":\"PDB3\",\"sourcePdb\":\"PDB1\",\"fileNameConversions\":\"NONE\","
				+ "\"unlimitedStorage\":true,\"totalSize\":\"UNLIMITED\",\"tempSize\":\"UNLIMITED\",\"getScript\":true}");
		// With unlimitedStorage true, the script has STORAGE UNLIMITED instead of a MAXSIZE
		// clause. A conversion of NONE is written bare, with no parentheses or quotes.
		contains(clone, "EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" CLOSE IMMEDIATE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" OPEN READ ONLY';",
				"EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"PDB3\" FROM \"PDB1\"", "STORAGE UNLIMITED", "FILE_NAME_CONVERT=NONE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" OPEN READ WRITE';", "ALTER PLUGGABLE DATABASE \"PDB3\" OPEN READ WRITE\n/");

		// PDB2 is closed, so its drop has no CLOSE step. The action INCLUDING becomes INCLUDING
		// DATAFILES.
		contains(script("drop_pdb", "{\"pdbName\":\"PDB2\",\"action\":\"INCLUDING\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"PDB2\" INCLUDING DATAFILES';");
		// an open PDB is closed before it is dropped
		contains(script("drop_pdb", "{\"pdbName\":\"PDB1\",\"action\":\"KEEP\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" CLOSE IMMEDIATE';\n\tEXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"PDB1\" KEEP DATAFILES';");
		// modify_pdb yields one statement, not a PL/SQL block, so the whole script is compared.
		// READ_ONLY becomes READ ONLY.
		assertEquals("ALTER PLUGGABLE DATABASE \"PDB2\" OPEN READ ONLY\n/\n",
				script("modify_pdb", "{\"pdbName\":\"PDB2\",\"action\":\"OPEN\",\"modifyOption\":\"READ_ONLY\",\"getScript\":true}"));

		// plug_pdb unplugs, and unplug_pdb plugs, as the code does
		contains(script("plug_pdb", "{\"pdbName\":\"PDB1\",\"xmlFileName\":\"/tmp/pdb1.xml\",\"tdeExport\":false,\"tdePassword\":\"x\","
				+ "\"tdeKeystorePath\":\"/tmp/keys\",\"tdeSecret\":\"s\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" CLOSE IMMEDIATE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" UNPLUG INTO ''/tmp/pdb1.xml''';",
				"EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"PDB1\" KEEP DATAFILES';");
		// a closed PDB is opened read only, in a block of its own, to export its keys
		contains(script("plug_pdb", "{\"pdbName\":\"PDB2\",\"xmlFileName\":\"/tmp/pdb2.xml\",\"tdeExport\":true,\"tdePassword\":\"x\","
				+ "\"tdeKeystorePath\":\"/tmp/keys\",\"tdeSecret\":\"s\",\"getScript\":true}"),
				"/\nBEGIN\n\tEXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB2\" OPEN READ ONLY';\nEND;\n/\n");
		// The output is a CREATE … AS COPY USING the XML file. Each conversion pair keeps its
		// order, and the quotes are doubled inside the string.
		contains(script("unplug_pdb", "{\"pdbName\":\"PDB4\",\"asCopy\":true,\"xmlFileName\":\"/tmp/pdb1.xml\","
				+ "\"sourceFileNameConversions\":\"NONE\",\"copyAction\":\"COPY\",\"fileNameConversions\":\"('/a/','/b/','/c/','/d/')\","
				+ "\"unlimitedStorage\":true,\"totalSize\":\"UNLIMITED\",\"tempSize\":\"UNLIMITED\",\"tdeImport\":false,"
				+ "\"tdePassword\":\"x\",\"tdeKeystorePath\":\"/tmp/keys\",\"tdeSecret\":\"s\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"PDB4\"\n\t\tAS COPY\n\t\tUSING ''/tmp/pdb1.xml''",
				"SOURCE_FILE_NAME_CONVERT=NONE\n\t\tCOPY\n\t\tFILE_NAME_CONVERT=(''/a/'',''/b/'',''/c/'',''/d/'')",
				"ALTER PLUGGABLE DATABASE \"PDB4\" OPEN READ WRITE");
	}

	@Test
	public void startAndStopRunTheirBlockThroughTheEngine() throws Exception {
		// Both services take pdb_name and run their work instead of returning a script.
		for (String service : new String[] { "start_pdb", "stop_pdb" }) {
			HttpURLConnection post = post(service, "application/json", "{\"pdb_name\":\"PDB2\"}");
			assertEquals(200, post.getResponseCode());
			String json = text(post.getInputStream());
			// The first item is a SQL*Plus command and the second is the PL/SQL block, which
			// passes the name through DBMS_ASSERT.ENQUOTE_NAME.
			assertEquals("sqlplus", item(json, 0).get("statementType"));
			JSONObject block = item(json, 1);
			assertEquals("plsql", block.get("statementType"));
			assertTrue(block.get("statementText").toString().contains("DBMS_ASSERT.ENQUOTE_NAME (p_pdb_name)"));
			// No errorCode anywhere in the reply means neither item failed on the emulator.
			assertFalse(json, json.contains("errorCode"));
		}
	}

	@Test
	public void badNamesAndBodiesAreRefused() throws Exception {
		// Refused with 400: a name starting with a digit, a wrong key, a semicolon in the name,
		// and a missing or unknown action.
		assertEquals(400, post("start_pdb", "application/json", "{\"pdb_name\":\"2PDB\"}").getResponseCode());
		assertEquals(400, post("stop_pdb", "application/json", "{\"name\":\"PDB2\"}").getResponseCode());
		assertEquals(400, post("drop_pdb", "application/json", "{\"pdbName\":\"PDB2;\",\"action\":\"KEEP\"}").getResponseCode());
		assertEquals(400, post("drop_pdb", "application/json", "{\"pdbName\":\"PDB2\"}").getResponseCode());
		assertEquals(400, post("drop_pdb", "application/json", "{\"pdbName\":\"PDB2\",\"action\":\"ERASE\"}").getResponseCode());
		assertEquals(400, post("modify_pdb", "application/json", "{\"pdbName\":\"PDB2\",\"action\":\"SHUT\",\"modifyOption\":\"NORMAL\"}").getResponseCode());
		// Bodies that are not JSON get 415.
		assertEquals(415, post("start_pdb", "text/plain", "PDB2").getResponseCode());
		assertEquals(415, post("modify_pdb", "application/xml", "<pdb/>").getResponseCode());
	}

	@Test
	public void eachRequestClosesItsConnection() throws Exception {
		// This request comes before the baseline, so sessions present after a first use are
		// counted in it. Only the later requests must leave the count unchanged.
		script("drop_pdb", "{\"pdbName\":\"PDB2\",\"action\":\"KEEP\",\"getScript\":true}");
		int sessions = sessions();
		script("create_pdb", "{\"pdbName\":\"PDB3\",\"adminName\":\"admin\",\"adminPwd\":\"pw\",\"fileNameConversions\":\"NONE\","
				+ "\"unlimitedStorage\":true,\"totalSize\":\"UNLIMITED\",\"tempSize\":\"UNLIMITED\",\"getScript\":true}");
		// A refused body must also give back its connection.
		assertEquals(400, post("stop_pdb", "application/json", "{\"name\":\"PDB2\"}").getResponseCode());
		// read to the end, which comes once the service has returned
		text(post("modify_pdb", "application/json", "{\"pdbName\":\"PDB2\",\"action\":\"OPEN\",\"modifyOption\":\"NORMAL\"}").getInputStream());
		// Reading this reply to the end as well makes sure the service has returned before the
		// final count.
		text(post("database/status", "application/json", "{}").getInputStream());
		assertEquals(sessions, sessions());
	}

	/**
	 * The sys connection opened here counts itself, once in each call, so comparisons between
	 * calls are unaffected.
	 */
	private static int sessions() throws SQLException {
		try (Connection conn = new OracleEmulator().getConnection("sys", "x");
				ResultSet rs = conn.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String script(String service, String body) throws Exception {
		HttpURLConnection post = post(service, "application/json", body);
		assertEquals(200, post.getResponseCode());
		// Every script reply must be application/sql with a JSON body whose binds list is empty,
		// so names and passwords are inside statementText.
		assertEquals("application/sql;charset=utf-8", post.getContentType());
		JSONObject json = (JSONObject) new JSONObjectsProvider().read(text(post.getInputStream()));
		assertEquals(0, ((List<?>) json.get("binds")).size());
		return (String) json.get("statementText");
	}

	/**
	 * Each fragment is checked on its own, with the fragment and the whole script in the failure
	 * message. The order of the fragments is not checked.
	 */
	private static void contains(String script, String... statements) {
		for (String statement : statements) {
			assertTrue(statement + " in " + script, script.contains(statement));
		}
	}

	private static JSONObject item(String json, int index) throws IOException {
		// The casts throw ClassCastException or IndexOutOfBoundsException if the reply lacks an
		// items array with that index.
		return (JSONObject) ((List<?>) ((JSONObject) new JSONObjectsProvider().read(json)).get("items")).get(index);
	}

	private static HttpURLConnection post(String service, String contentType, String body) throws IOException {
		// base already ends in /hr/_sdwservices/. Every caller passes a body, so each call is a
		// POST.
		return app.request(service, "admin:admin-pw", contentType, body);
	}
}
