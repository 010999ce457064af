package oracle.dbtools.sdw.dba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.auth.file.SSHA;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.rt.web.HttpEndpoint;
import oracle.dbtools.rt.web.SCListener;
import oracle.dbtools.sdw.EmulatedDatabase;

/**
 * The database services as the standalone server deploys them: SCListener and HttpEndpoint in
 * Jetty, reached below the pool folder {@code <conf>/jdbc/hr/} by a user with the administration
 * privilege, on the emulated database through the bequeath connection.
 */
public class DbaServicesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		EmulatedDatabase.use();
		// a pluggable database besides the seed, open read write, to clone
		try (Connection conn = new OracleEmulator().getConnection("sys", "x")) {
			conn.createStatement().execute("insert into public.v$pdbs select 3, 3, 'PDB1', 'READ WRITE', 'NO' from dual"
					+ " where not exists (select 1 from public.v$pdbs where name = 'PDB1')");
		}
		File conf = new File(folder.getRoot(), "db");
		File pool = new File(conf, "jdbc/hr");
		assertTrue(pool.mkdirs());
		Properties settings = new Properties();
		settings.setProperty("jdbc.connectionFactory", "emulator");
		settings.setProperty("db.username", "hr");
		settings.setProperty("db.password", "hr");
		try (OutputStream out = Files.newOutputStream(new File(pool, "pool.xml").toPath())) {
			settings.storeToXML(out, null);
		}
		Files.write(new File(conf, "credentials").toPath(),
				Arrays.asList("admin;" + SSHA.encode("admin-pw".toCharArray()) + ";Listener Administrator"), StandardCharsets.UTF_8);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/db");
		context.setInitParameter("config.dir", folder.getRoot().getAbsolutePath());
		context.setAttribute("security.verifySSL", false);
		context.addEventListener(new SCListener());
		context.addServlet(HttpEndpoint.class, "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/db/hr/_sdwservices/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void statusIsTheInstanceStatusAndOpenMode() throws Exception {
		HttpURLConnection post = post("database/status", "application/json", "{}");
		assertEquals(200, post.getResponseCode());
		JSONObject item = item(text(post.getInputStream()), 0);
		assertEquals("query", item.get("statementType"));
		JSONObject resultSet = (JSONObject) item.get("resultSet");
		assertEquals("OPEN READ WRITE", ((JSONObject) ((List<?>) resultSet.get("items")).get(0)).get("status"));
	}

	@Test
	public void eachOperationGivesItsScriptWithoutRunningIt() throws Exception {
		String create = script("create_pdb", "{\"pdbName\":\"PDB3\",\"adminName\":\"admin\",\"adminPwd\":\"secret\","
				+ "\"fileNameConversions\":\"('/u01/seed/','/u01/pdb3/')\",\"unlimitedStorage\":false,\"reuseTempFile\":true,"
				+ "\"totalSize\":\"2G\",\"tempSize\":\"100M\",\"getScript\":\"true\"}");
		contains(create, "EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"PDB3\"", "ADMIN USER \"admin\" IDENTIFIED BY \"secret\"",
				"STORAGE ( MAXSIZE 2G MAX_SHARED_TEMP_SIZE 100M )", "TEMPFILE REUSE", "FILE_NAME_CONVERT=(''/u01/seed/'',''/u01/pdb3/'')';",
				"ALTER PLUGGABLE DATABASE \"PDB3\" OPEN READ WRITE");

		// PDB1 is open read write: it is reopened read only for the clone, then restored
		String clone = script("clone_pdb", "{\"pdbName\":\"PDB3\",\"sourcePdb\":\"PDB1\",\"fileNameConversions\":\"NONE\","
				+ "\"unlimitedStorage\":true,\"totalSize\":\"UNLIMITED\",\"tempSize\":\"UNLIMITED\",\"getScript\":true}");
		contains(clone, "EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" CLOSE IMMEDIATE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" OPEN READ ONLY';",
				"EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE \"PDB3\" FROM \"PDB1\"", "STORAGE UNLIMITED", "FILE_NAME_CONVERT=NONE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" OPEN READ WRITE';", "ALTER PLUGGABLE DATABASE \"PDB3\" OPEN READ WRITE\n/");

		contains(script("drop_pdb", "{\"pdbName\":\"PDB2\",\"action\":\"INCLUDING\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"PDB2\" INCLUDING DATAFILES';");
		assertEquals("ALTER PLUGGABLE DATABASE \"PDB2\" OPEN READ ONLY\n/\n",
				script("modify_pdb", "{\"pdbName\":\"PDB2\",\"action\":\"OPEN\",\"modifyOption\":\"READ_ONLY\",\"getScript\":true}"));

		// plug_pdb unplugs, and unplug_pdb plugs, as the code does
		contains(script("plug_pdb", "{\"pdbName\":\"PDB1\",\"xmlFileName\":\"/tmp/pdb1.xml\",\"tdeExport\":false,\"tdePassword\":\"x\","
				+ "\"tdeKeystorePath\":\"/tmp/keys\",\"tdeSecret\":\"s\",\"getScript\":true}"),
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" CLOSE IMMEDIATE';",
				"EXECUTE IMMEDIATE 'ALTER PLUGGABLE DATABASE \"PDB1\" UNPLUG INTO ''/tmp/pdb1.xml''';",
				"EXECUTE IMMEDIATE 'DROP PLUGGABLE DATABASE \"PDB1\" KEEP DATAFILES';");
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
		for (String service : new String[] { "start_pdb", "stop_pdb" }) {
			HttpURLConnection post = post(service, "application/json", "{\"pdb_name\":\"PDB2\"}");
			assertEquals(200, post.getResponseCode());
			String json = text(post.getInputStream());
			assertEquals("sqlplus", item(json, 0).get("statementType"));
			JSONObject block = item(json, 1);
			assertEquals("plsql", block.get("statementType"));
			assertTrue(block.get("statementText").toString().contains("DBMS_ASSERT.ENQUOTE_NAME (p_pdb_name)"));
			assertFalse(json, json.contains("errorCode"));
		}
	}

	@Test
	public void badNamesAndBodiesAreRefused() throws Exception {
		assertEquals(400, post("start_pdb", "application/json", "{\"pdb_name\":\"2PDB\"}").getResponseCode());
		assertEquals(400, post("stop_pdb", "application/json", "{\"name\":\"PDB2\"}").getResponseCode());
		assertEquals(400, post("drop_pdb", "application/json", "{\"pdbName\":\"PDB2;\",\"action\":\"KEEP\"}").getResponseCode());
		assertEquals(415, post("start_pdb", "text/plain", "PDB2").getResponseCode());
		assertEquals(415, post("modify_pdb", "application/xml", "<pdb/>").getResponseCode());
	}

	private static String script(String service, String body) throws Exception {
		HttpURLConnection post = post(service, "application/json", body);
		assertEquals(200, post.getResponseCode());
		assertEquals("application/sql", post.getContentType());
		JSONObject json = (JSONObject) new JSONObjectsProvider().read(text(post.getInputStream()));
		assertEquals(0, ((List<?>) json.get("binds")).size());
		return (String) json.get("statementText");
	}

	private static void contains(String script, String... statements) {
		for (String statement : statements) {
			assertTrue(statement + " in " + script, script.contains(statement));
		}
	}

	private static JSONObject item(String json, int index) throws IOException {
		return (JSONObject) ((List<?>) ((JSONObject) new JSONObjectsProvider().read(json)).get("items")).get(index);
	}

	private static HttpURLConnection post(String service, String contentType, String body) throws IOException {
		HttpURLConnection post = (HttpURLConnection) new URL(base + service).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", contentType);
		post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin-pw".getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return post;
	}

	private static String text(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
