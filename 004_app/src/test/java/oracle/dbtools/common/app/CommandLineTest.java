/*
 * Tests CommandLine.values against the annotation on Serve: an option's text converted to its
 * declared type, a flag without argument stored as TRUE, and a positional argument stored under
 * its name. Four malformed command lines must each raise IllegalArgumentException.
 */
package oracle.dbtools.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

public class CommandLineTest {

	@Command(name = "serve", description = @TranslatableText(type = CommandLineTest.class, id = "SERVE"),
		options = {
			@Option(name = "port", type = Integer.class, description = @TranslatableText(type = CommandLineTest.class, id = "PORT")),
			@Option(name = "quiet", hasArgument = false, description = @TranslatableText(type = CommandLineTest.class, id = "QUIET")) },
		arguments = { @Argument(name = "host", description = @TranslatableText(type = CommandLineTest.class, id = "HOST")) })
	static class Serve {
	}

	/**
	 * Read by reflection, which works because Command has RUNTIME retention.
	 */
	private static final Command SERVE = Serve.class.getAnnotation(Command.class);

	@Test
	public void optionsAndArgumentsBecomeTypedValues() throws Exception {
		Map<String, Object> values = CommandLine.values(SERVE, new String[] { "serve", "--port", "8080", "--quiet", "localhost" });
		assertEquals(Integer.valueOf(8080), values.get("port"));
		assertEquals(Boolean.TRUE, values.get("quiet"));
		assertEquals("localhost", values.get("host"));
		// Exactly three entries: the leading "serve" is not stored as a value.
		assertEquals(3, values.size());
	}

	@Test
	public void unknownOptionMissingValueAndExtraArgumentAreRefused() throws Exception {
		// In turn: an undeclared option, --port with no value after it, a second positional where
		// only host is declared, and "x" that cannot become an Integer.
		String[][] wrong = { { "serve", "--nosuch", "1" }, { "serve", "--port" }, { "serve", "a", "b" }, { "serve", "--port", "x" } };
		for (String[] args : wrong) {
			try {
				CommandLine.values(SERVE, args);
				// Reached only when no exception was thrown; fail throws AssertionError, which the
				// catch below does not swallow.
				fail(String.join(" ", args));
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
