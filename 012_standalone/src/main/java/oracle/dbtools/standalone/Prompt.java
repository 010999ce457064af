package oracle.dbtools.standalone;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A question asked on the console, whose text is a key of {@link StandaloneMessages}. Without a
 * console (no terminal), the question is written to standard output and the answer read from
 * standard input.
 */
class Prompt {

	private final String messageId;
	private String defaultValue;
	private final boolean blankAccepted;
	private final String[] choices;

	private Prompt(final String messageId, final String defaultValue, final boolean blankAccepted, final String[] choices) {
		this.messageId = messageId;
		this.defaultValue = defaultValue;
		this.blankAccepted = blankAccepted;
		this.choices = choices;
	}

	/**
	 * A question whose blank answer gives the default, or "" when there is none.
	 */
	static Prompt prompt(final String messageId, final String defaultValue) {
		return prompt(messageId, defaultValue, true);
	}

	/**
	 * @param blankAccepted false asks again after a blank answer when there is no default
	 * @param choices the answers accepted; none means any
	 */
	static Prompt prompt(final String messageId, final String defaultValue, final boolean blankAccepted, final String... choices) {
		return new Prompt(messageId, defaultValue, blankAccepted, choices);
	}

	void setDefaultValue(final String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Asks until the answer is acceptable.
	 *
	 * @param console null to use standard input and output
	 * @return the answer trimmed, or the default for a blank one; never null
	 * @throws IllegalStateException if the input ends before an acceptable answer
	 */
	String prompt(final Console console) {
		final String question = StandaloneMessages.get(messageId) + (defaultValue == null ? "" : " [" + defaultValue + "]") + ": ";
		while (true) {
			final String line = console == null ? readLine(question) : console.readLine("%s", question);
			String answer = line == null ? "" : line.trim();
			if (answer.isEmpty() && defaultValue != null) {
				answer = defaultValue;
			}
			if ((!answer.isEmpty() || blankAccepted) && (choices.length == 0 || Arrays.asList(choices).contains(answer))) {
				return answer;
			}
			if (line == null) {
				throw new IllegalStateException("No answer to: " + question);
			}
		}
	}

	/**
	 * Reads standard input a byte at a time, so nothing past the line is taken from it.
	 */
	private static String readLine(final String question) {
		System.out.print(question);
		System.out.flush();
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			for (int c = System.in.read(); c != '\n'; c = System.in.read()) {
				if (c == -1) {
					return line.size() == 0 ? null : line.toString();
				}
				if (c != '\r') {
					line.write(c);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return line.toString();
	}
}
