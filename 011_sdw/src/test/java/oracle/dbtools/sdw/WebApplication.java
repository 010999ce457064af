package oracle.dbtools.sdw;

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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.auth.file.SSHA;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.rt.web.HttpEndpoint;
import oracle.dbtools.rt.web.SCListener;

/**
 * The web application as the standalone server deploys it, a class rule of the web tests:
 * SCListener and HttpEndpoint in Jetty on 127.0.0.1 at {@code /db}, the pool folder
 * {@code <conf>/jdbc/hr/} over the emulated database and the users of {@code <conf>/credentials}.
 * A test that prepares the database overrides {@link #before()}.
 */
public class WebApplication extends ExternalResource {

	/** The URL of the path given, once started. */
	public String base;

	private final String path;
	private final String[] users;
	private final Properties pool = new Properties();
	private final Properties defaults = new Properties();
	private final TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	/**
	 * @param path the path below {@code /db} of {@link #base}
	 * @param users each {@code name;password;roles}, the password stored SSHA-encoded
	 */
	public WebApplication(String path, String... users) {
		this.path = path;
		this.users = users;
		pool.setProperty("jdbc.connectionFactory", "emulator");
		pool.setProperty("db.username", "hr");
		pool.setProperty("db.password", "hr");
	}

	/** Adds a setting to the pool's {@code pool.xml}. */
	public WebApplication pool(String key, String value) {
		pool.setProperty(key, value);
		return this;
	}

	/** Adds a setting to {@code <conf>/defaults.xml}. */
	public WebApplication defaults(String key, String value) {
		defaults.setProperty(key, value);
		return this;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		File conf = new File(folder.getRoot(), "db");
		File jdbc = new File(conf, "jdbc/hr");
		assertTrue(jdbc.mkdirs());
		store(pool, new File(jdbc, "pool.xml"));
		if (!defaults.isEmpty()) {
			store(defaults, new File(conf, "defaults.xml"));
		}
		List<String> credentials = new ArrayList<>();
		for (String user : users) {
			String[] fields = user.split(";");
			credentials.add(fields[0] + ";" + SSHA.encode(fields[1].toCharArray()) + ";" + fields[2]);
		}
		Files.write(new File(conf, "credentials").toPath(), credentials, StandardCharsets.UTF_8);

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
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/db" + path;
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			folder.delete();
		}
	}

	/**
	 * A request of {@link #base} + {@code path}, as {@code user:password} unless null.
	 */
	public HttpURLConnection request(String path, String credentials) throws IOException {
		return request(path, credentials, null, null);
	}

	/**
	 * A request as {@link #request(String, String)}, a POST of {@code body} when not null, of the
	 * content type given unless null.
	 */
	public HttpURLConnection request(String path, String credentials, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			connection.setRequestMethod("POST");
			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	/** Runs the statements as HR on the emulated database. */
	public static void execute(String... statements) throws SQLException {
		Properties user = new Properties();
		user.setProperty("user", "hr");
		try (Connection db = new OracleEmulator().connect(OracleEmulator.url(), user); Statement stmt = db.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	private static void store(Properties properties, File file) throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.storeToXML(out, null);
		}
	}

	public static String text(InputStream in) throws IOException {
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
