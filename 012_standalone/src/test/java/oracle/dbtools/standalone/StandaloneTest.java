/*
 * Tests the standalone command against a temporary conf folder. Each test builds a Standalone over
 * that folder, passes options as a map and console answers through a replaced System.in, then
 * reads back the properties files the command wrote. Runs that get past writing are stopped just
 * before the server starts by a jetty port system property that is not a number, so a
 * NumberFormatException counts as success. System.in and system properties are global to the JVM,
 * so every test that changes them restores them in a finally block.
 */
package oracle.dbtools.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.di.FallbackLog;

public class StandaloneTest {

	/**
	 * JUnit gives each test a fresh root folder and deletes it afterwards, so files written by one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void portAndSecurePortTogetherAreRefusedBeforeAnythingIsWritten() throws Exception {
		File conf = folder.newFolder("conf");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("port", 8080);
		values.put("secure-port", 8443);
		try {
			standalone(conf).execute(values);
			fail();
		} catch (Exception e) {
			assertEquals("Give only one of --port and --secure-port.", e.getMessage());
		}
		// Checks that the option clash is reported before the standalone folder under conf is
		// created.
		assertFalse(new File(conf, "standalone").exists());
	}

	/**
	 * Migrated settings, then stored ones, then options; the images question answered blank. Both
	 * files are written before the server starts, which a jetty.port that is no number stops here.
	 */
	@Test
	public void settingsAreMergedAndWrittenBeforeTheServerStarts() throws Exception {
		File conf = folder.newFolder("conf");
		write(new File(conf, "apex.properties"), "standalone.static.context.path=/migrated\nstandalone.doc.root=/migrated\n"
				+ "jetty.secure.port=8443\nssl.host=example\n");
		write(new File(conf, "standalone/standalone.properties"), "standalone.doc.root=/stored\n");
		File params = new File(folder.getRoot(), "params.properties");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("port", 9090);
		values.put("context-path", "/app");
		values.put("parameterFile", params.getPath());
		// The single blank line is the only console answer, and a non-numeric jetty.port stops the
		// run at start.
		executeUntilStart(conf, values, "\n", "jetty.port");
		Properties written = read(new File(conf, "standalone/standalone.properties"));
		assertEquals("9090", written.get("jetty.port"));
		assertEquals("/app", written.get("standalone.context.path"));
		assertEquals("/migrated", written.get("standalone.static.context.path"));
		assertEquals("/stored", written.get("standalone.doc.root"));
		// Shows that the blank answer to the images prompt is written out as this flag.
		assertEquals("true", written.get("standalone.static.do.not.prompt"));
		// --port over an https-only setup drops the https settings
		assertNull(written.get("jetty.secure.port"));
		assertNull(written.get("ssl.host"));
		Properties installParams = read(params);
		assertEquals("false", installParams.get("standalone.use.https"));
		assertEquals("9090", installParams.get("standalone.http.port"));
		// Checks that the parameter file holds exactly the scheme and the http port, with no other
		// keys.
		assertEquals(2, installParams.size());
	}

	/**
	 * Answered https without certificate files over a stored http setup: the http port is dropped.
	 */
	@Test
	public void httpsChosenAtThePromptReplacesTheStoredHttpPort() throws Exception {
		File conf = folder.newFolder("conf");
		write(new File(conf, "standalone/standalone.properties"), "jetty.port=8080\nstandalone.static.do.not.prompt=true\n");
		// The console lines answer the prompts in the order they are asked: 2 chooses the second
		// scheme, then port 8443, host localhost, and finally 1.
		executeUntilStart(conf, new HashMap<String, Object>(), "2\n8443\nlocalhost\n1\n", "jetty.secure.port");
		Properties written = read(new File(conf, "standalone/standalone.properties"));
		assertEquals("8443", written.get("jetty.secure.port"));
		assertNull(written.get("jetty.port"));
	}

	@Test
	public void promptAsksAgainUntilAnAnswerFitsAndFailsWhenInputEnds() {
		InputStream stdin = System.in;
		try {
			System.setIn(new ByteArrayInputStream("3\n\n".getBytes(StandardCharsets.UTF_8)));
			// 3 is not among the choices 1 and 2, so the prompt asks again. The empty line that
			// follows then takes the default 1.
			assertEquals("1", Prompt.prompt("PROMPT_SCHEME_TYPE", "1", false, "1", "2").prompt(null));
			System.setIn(new ByteArrayInputStream("\n".getBytes(StandardCharsets.UTF_8)));
			try {
				// With no default and no choices, the empty line gives no host, and the input then
				// ends.
				Prompt.prompt("PROMPT_SSL_HOST", null, false).prompt(null);
				fail();
			} catch (IllegalStateException e) {
				// no host given before the input ended
			}
		} finally {
			System.setIn(stdin);
		}
	}

	/**
	 * Runs the command on the console input given until the server would start, which the port
	 * property, no number, stops: a system property wins over the settings given to the server.
	 */
	private static void executeUntilStart(File conf, Map<String, Object> values, String input, String portProperty) throws Exception {
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		// A value of none fails integer parsing. Any other exception propagates and fails the
		// calling test.
		System.setProperty(portProperty, "none");
		try {
			standalone(conf).execute(values);
			// fail throws an AssertionError, which this catch of NumberFormatException does not
			// swallow.
			fail("The server started");
		} catch (NumberFormatException e) {
			// stopped before the server started
		} finally {
			// This runs whether the command stopped or failed, so later tests see neither the
			// property nor the replaced input.
			System.clearProperty(portProperty);
			System.setIn(stdin);
		}
	}

	private static Standalone standalone(File conf) {
		// server.jar is placed beside conf, in the temporary root.
		return new Standalone(FallbackLog.log(), new File(conf.getParentFile(), "server.jar"), conf);
	}

	private static void write(File file, String text) throws Exception {
		// Creates intermediate folders such as standalone/ for nested paths.
		file.getParentFile().mkdirs();
		// ISO-8859-1 is the encoding that Properties.load(InputStream) reads, so written keys load
		// back exactly.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Properties read(File file) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
