package oracle.dbtools.sdw.connections;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import oracle.dbtools.sdw.EmulatedDatabase;

/**
 * The manual check program, against the emulated database: it opens a proxy session and runs its
 * script through the script runner.
 */
public class PrivilegedProxyConnectionProviderTest {

	@Test
	public void checkProgramRunsItsScriptInTheProxySession() throws Exception {
		EmulatedDatabase.use();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			PrivilegedProxyConnectionProvider.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("session user is: ORDS_PUBLIC_USER") && text.contains("session user is: PROXY_USER"));
		// the query's columns, then the shutdown, which the emulated database accepts without effect
		assertTrue(text, text.contains("PARSING_SCHEMA") && text.contains("Statement processed."));
	}
}
