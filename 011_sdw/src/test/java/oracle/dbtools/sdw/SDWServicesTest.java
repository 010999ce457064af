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
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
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
import oracle.dbtools.rt.web.HttpEndpoint;
import oracle.dbtools.rt.web.SCListener;

/**
 * The whoami and formatter services as the standalone server deploys them: SCListener and
 * HttpEndpoint in Jetty, the pool folder {@code <conf>/jdbc/hr/} over the emulated database, and
 * the users of {@code <conf>/credentials}.
 */
public class SDWServicesTest {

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
		// one connection: each request must return the one it borrows
		settings.setProperty("jdbc.MinLimit", "1");
		settings.setProperty("jdbc.MaxLimit", "1");
		try (OutputStream out = Files.newOutputStream(new File(pool, "pool.xml").toPath())) {
			settings.storeToXML(out, null);
		}
		Files.write(new File(conf, "credentials").toPath(), Arrays.asList(
				"dev;" + SSHA.encode("dev-pw".toCharArray()) + ";SQL Developer",
				"admin;" + SSHA.encode("admin-pw".toCharArray()) + ";Listener Administrator"), StandardCharsets.UTF_8);

		// a web application stopped before in this JVM deregistered the drivers (PermGenLeaks)
		try {
			DriverManager.getDriver(OracleEmulator.url());
		} catch (SQLException e) {
			DriverManager.registerDriver(new OracleEmulator());
		}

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
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/db";
	}

	@AfterClass
	public static void stop() throws Exception {
		// stopping deregisters the drivers of the application's class loader, here everyone's
		List<Driver> drivers = Collections.list(DriverManager.getDrivers());
		server.stop();
		for (Driver driver : drivers) {
			DriverManager.registerDriver(driver);
		}
	}

	@Test
	public void whoamiNeedsAUserWithThePrivilege() throws Exception {
		HttpURLConnection anonymous = request("/hr/_sdwservices/whoami/", null);
		assertEquals(401, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
		assertEquals(401, request("/hr/_sdwservices/whoami/", "dev:wrong").getResponseCode());
		assertEquals(401, request("/hr/_sdwservices/whoami/", "nobody:dev-pw").getResponseCode());
		// the administrator does not hold the schema services' privilege
		assertEquals(403, request("/hr/_sdwservices/whoami/", "admin:admin-pw").getResponseCode());

		HttpURLConnection dev = request("/hr/_sdwservices/whoami/", "dev:dev-pw");
		assertEquals(200, dev.getResponseCode());
		assertTrue(dev.getContentType().startsWith("application/json"));
		String json = text(dev.getInputStream());
		assertTrue(json, json.startsWith("{\"username\":\"dev\","));
		// the emulated database is a 19c container database
		assertTrue(json, json.contains("\"db-major-version\":19,") && json.endsWith("\"db-is-cdb\":true}"));
	}

	@Test
	public void formatterUpperCasesIdentifiers() throws Exception {
		HttpURLConnection post = request("/hr/_sdwservices/formatter/", "dev:dev-pw");
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream body = post.getOutputStream()) {
			body.write("select ename, sal from emp where deptno = 10".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, post.getResponseCode());
		assertTrue(post.getContentType().startsWith("text/plain"));
		assertEquals("SELECT ENAME, SAL\nFROM EMP\nWHERE DEPTNO = 10", text(post.getInputStream()));
	}

	@Test
	public void unmappedPathsAreNotFound() throws Exception {
		// no pool folder maps the path
		assertEquals(404, request("/nopool/_sdwservices/whoami/", "dev:dev-pw").getResponseCode());
		// mapped, but no service below the mapping
		assertEquals(404, request("/hr/_sdwservices/nothing/", "dev:dev-pw").getResponseCode());
	}

	private static HttpURLConnection request(String path, String credentials) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	private static String text(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
