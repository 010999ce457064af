package oracle.dbtools.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Starts the server as the standalone command does, on free ports of the loopback address: the
 * conf folder's etc/*.xml hands the configured server to {@link #configured(Server)}.
 */
public class StandaloneJettyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> severe = new ArrayList<String>();
	private final Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
			(proxy, method, args) -> {
				if (method.getName().equals("severe")) {
					severe.add(String.valueOf(args[0]));
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			});

	private static volatile Server configured;

	@Test
	public void selfSignedStartAnswersOverTlsAndReplacesAnExpiredPair() throws Exception {
		File conf = conf();
		Resource home = Resource.newResource(new File(conf, "standalone"));
		PEMCertificate.selfSigned("localhost", Duration.ofDays(-1)).write(home, "self-signed");
		int securePort = freePort();
		start(conf, settings(conf, securePort, 0));
		HttpURLConnection https = request("https://127.0.0.1:" + securePort + "/");
		assertEquals(200, https.getResponseCode());
		X509Certificate served = (X509Certificate) ((HttpsURLConnection) https).getServerCertificates()[0];
		served.checkValidity();
		assertEquals("CN=localhost", served.getSubjectX500Principal().getName());
		assertArrayEquals(stored(new File(conf, "standalone/self-signed.pem")).getEncoded(), served.getEncoded());
	}

	@Test
	public void aSuppliedPairIsTheOneServed() throws Exception {
		File conf = conf();
		File supplied = folder.newFolder("supplied");
		PEMCertificate.selfSigned("supplied.example", Duration.ofDays(30)).write(Resource.newResource(supplied), "mine");
		int securePort = freePort();
		Properties settings = settings(conf, securePort, 0);
		settings.setProperty("ssl.cert", new File(supplied, "mine.pem").getPath());
		settings.setProperty("ssl.cert.key", new File(supplied, "mine-key.pem").getPath());
		start(conf, settings);
		HttpsURLConnection https = (HttpsURLConnection) request("https://127.0.0.1:" + securePort + "/");
		assertEquals(200, https.getResponseCode());
		assertArrayEquals(stored(new File(supplied, "mine.pem")).getEncoded(), https.getServerCertificates()[0].getEncoded());
		assertFalse(new File(conf, "standalone/self-signed.pem").exists());
	}

	/**
	 * With both ports, plain GET is sent to the secure port and plain POST refused, while secure
	 * requests pass.
	 */
	@Test
	public void plainRequestsAreForwardedOrRefused() throws Exception {
		File conf = conf();
		int securePort = freePort();
		int port = freePort();
		start(conf, settings(conf, securePort, port));
		HttpURLConnection get = request("http://127.0.0.1:" + port + "/ords/x?a=1&b=2");
		assertEquals(302, get.getResponseCode());
		assertEquals("https://127.0.0.1:" + securePort + "/ords/x?a=1&b=2", get.getHeaderField("Location"));
		HttpURLConnection post = request("http://127.0.0.1:" + port + "/ords/x");
		post.setRequestMethod("POST");
		assertEquals(403, post.getResponseCode());
		assertEquals(200, request("https://127.0.0.1:" + securePort + "/").getResponseCode());
	}

	@Test(timeout = 60000)
	public void aPortInUseIsReportedByItsNumber() throws Exception {
		File conf = conf();
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new StandaloneJetty(log, conf, settings(conf, 0, taken.getLocalPort())).start();
			assertEquals(1, severe.size());
			assertTrue(severe.get(0), severe.get(0).contains("port: " + taken.getLocalPort() + " is already in use"));
		}
	}

	@After
	public void stop() throws Exception {
		if (configured != null) {
			configured.stop();
			configured = null;
		}
	}

	/**
	 * Called from the test's etc/test.xml.
	 */
	public static void configured(final Server server) {
		configured = server;
		server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			@Override
			public void lifeCycleStarting(LifeCycle event) {
				for (Connector connector : server.getConnectors()) {
					((ServerConnector) connector).setHost("127.0.0.1");
				}
			}
		});
	}

	private void start(File conf, Properties settings) throws Exception {
		final StandaloneJetty jetty = new StandaloneJetty(log, conf, settings);
		Thread thread = new Thread(() -> {
			try {
				jetty.start();
			} catch (Exception e) {
				severe.add(e.toString());
			}
		});
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + 30000;
		while (configured == null || !configured.isStarted()) {
			if (!thread.isAlive() || System.currentTimeMillis() > end) {
				fail("Not started: " + severe);
			}
			Thread.sleep(50);
		}
	}

	private File conf() throws Exception {
		File conf = folder.newFolder("conf");
		write(new File(conf, "standalone/etc/test.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
				+ "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">\n"
				+ "  <Call class=\"" + getClass().getName() + "\" name=\"configured\"><Arg><Ref refid=\"Server\"/></Arg></Call>\n"
				+ "</Configure>\n");
		write(new File(conf, "standalone/doc_root/index.html"), "<p>doc root</p>");
		return conf;
	}

	private static Properties settings(File conf, int securePort, int port) {
		Properties settings = new Properties();
		settings.setProperty("standalone.context.path", "/ords");
		settings.setProperty("standalone.doc.root", new File(conf, "standalone/doc_root").getPath());
		settings.setProperty("ssl.host", "localhost");
		settings.setProperty("jetty.secure.port", Integer.toString(securePort));
		settings.setProperty("jetty.port", Integer.toString(port));
		return settings;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A request that follows no redirect and, over TLS, trusts any certificate.
	 */
	private static HttpURLConnection request(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (connection instanceof HttpsURLConnection) {
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(tls.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		return connection;
	}

	private static X509Certificate stored(File pem) throws Exception {
		try (InputStream in = new FileInputStream(pem)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
