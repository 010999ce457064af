package oracle.dbtools.sdw;

import static org.junit.Assert.assertEquals;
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
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Pattern;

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
import oracle.dbtools.rt.web.HttpEndpoint;
import oracle.dbtools.rt.web.SCListener;

/**
 * The adhoc_schemas, insight and autotrace services as the standalone server deploys them, on the
 * pool folder {@code <conf>/jdbc/hr/} over the emulated database, for the user HR whose schema is
 * REST-enabled.
 */
public class SDWSchemaServicesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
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
		Files.write(new File(conf, "credentials").toPath(), Arrays.asList("HR;" + SSHA.encode("hr-pw".toCharArray()) + ";SQL Developer"),
				StandardCharsets.UTF_8);
		Properties user = new Properties();
		user.setProperty("user", "hr");
		try (Connection db = new OracleEmulator().connect(OracleEmulator.url(), user); Statement stmt = db.createStatement()) {
			stmt.execute("insert into ORDS_METADATA.ORDS_URL_MAPPINGS (ID, NAME, PATTERN) values (601, 'hr', 'hr')");
			stmt.execute("insert into ORDS_METADATA.ORDS_SCHEMAS (ID, PARSING_SCHEMA, URL_MAPPING_ID) values (601, 'HR', 601)");
		}

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/db");
		context.setInitParameter("config.dir", folder.getRoot().getAbsolutePath());
		context.addEventListener(new SCListener());
		context.addServlet(HttpEndpoint.class, "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/db/hr/_sdwservices/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Stopping the web application deregisters the JDBC drivers; later tests of this JVM use the emulated database too.
		try {
			DriverManager.getDriver(OracleEmulator.url());
		} catch (SQLException e) {
			DriverManager.registerDriver(new OracleEmulator());
		}
	}

	@Test
	public void adhocSchemasListsTheSchemasOfTheUser() throws Exception {
		HttpURLConnection get = request("adhoc_schemas/", null, null);
		assertEquals(200, get.getResponseCode());
		assertEquals("{\"items\":[{\"schema\":\"HR\",\"url-mapping\":\"hr\"}]}", text(get.getInputStream()));
	}

	@Test
	public void insightCompletesTheWordAtThePosition() throws Exception {
		HttpURLConnection post = request("insight/", "application/json", "{\"input\":\"sel\",\"position\":\"3\"}");
		assertEquals(200, post.getResponseCode());
		String json = text(post.getInputStream());
		assertTrue(json, json.contains("{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}"));
		// the position must be a number
		assertEquals(400, request("insight/", "application/json", "{\"input\":\"sel\",\"position\":\"end\"}").getResponseCode());
		assertEquals(400, request("insight/", "application/json", "{\"input\":\"sel\"}").getResponseCode());
	}

	@Test
	public void autotraceReportsTheStatisticsOfTheStatement() throws Exception {
		Pattern executeCount = Pattern.compile("\\{\"name\":\"execute count\",\"value\":\"[1-9][0-9]*\"\\}");
		HttpURLConnection sql = request("autotrace/", "application/sql", "select username from all_users");
		assertEquals(200, sql.getResponseCode());
		String json = text(sql.getInputStream());
		assertTrue(json, executeCount.matcher(json).find());

		HttpURLConnection restSql = request("autotrace/", "application/json; charset=UTF-8",
				"{\"statementText\":\"select username from all_users where username = :u\",\"binds\":[{\"name\":\"u\",\"data_type\":\"VARCHAR2\",\"value\":\"HR\"}]}");
		assertEquals(200, restSql.getResponseCode());
		json = text(restSql.getInputStream());
		assertTrue(json, executeCount.matcher(json).find());

		// neither JSON nor SQL
		assertEquals(503, request("autotrace/", "text/plain", "select username from all_users").getResponseCode());
	}

	/**
	 * A request of user HR, a POST when it has a body.
	 */
	private static HttpURLConnection request(String path, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("HR:hr-pw".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	private static String text(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
