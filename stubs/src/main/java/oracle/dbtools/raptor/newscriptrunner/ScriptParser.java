// Stand-in for the SQL tooling library's script runner (outside code): splits a SQL*Plus style script into commands.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits a script into commands the way SQL*Plus reads it:
 * <ul>
 * <li>a SQL statement ends with a {@code ;} at the end of a line (outside literals and comments),
 * with a line holding only {@code /}, or at the end of the script;</li>
 * <li>a PL/SQL unit (a block starting with {@code DECLARE} or {@code BEGIN}, or a
 * {@code CREATE [OR REPLACE]} of a procedure, function, package, trigger, type or library) ends
 * with a line holding only {@code /}, or at the end of the script;</li>
 * <li>a runner command (such as {@code SET}, {@code PROMPT}, {@code EXECUTE}, {@code SHUTDOWN})
 * is one line;</li>
 * <li>blank lines and comment lines between commands are skipped, and so is a {@code /} line
 * that follows a statement already ended with {@code ;}.</li>
 * </ul>
 */
public class ScriptParser {

	/**
	 * Reads the whole script, in UTF-8; the stream is not closed.
	 */
	public ScriptParser(InputStream in) throws IOException {
		this(new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	public ScriptParser(String script) {
		this.lines = script.split("\r?\n", -1);
	}

	/**
	 * The next command; null at the end of the script.
	 */
	public ISQLCommand next() {
		while (line < lines.length && skipped(lines[line])) {
			++line;
		}
		if (line >= lines.length) {
			return null;
		}
		int start = line;
		String first = lines[line].trim();
		List<String> words = words(first);
		if (RUNNER_COMMANDS.contains(words.get(0))) {
			++line;
			String text = first.endsWith(";") && !"PROMPT".equals(words.get(0)) ? first.substring(0, first.length() - 1).trim() : first;
			return new Command(ISQLCommand.Kind.SQLPLUS, text, start, start);
		}
		ISQLCommand.Kind kind = plsql(words) ? ISQLCommand.Kind.PLSQL : ISQLCommand.Kind.SQL;
		StringBuilder text = new StringBuilder();
		Scanner scanner = new Scanner();
		int last = start;
		while (line < lines.length) {
			String current = lines[line++];
			if (current.trim().equals("/") && !scanner.inside()) {
				return new Command(kind, trimEnd(text), start, line - 1);
			}
			if (text.length() > 0) {
				text.append('\n');
			}
			int offset = text.length();
			text.append(current);
			if (!current.trim().isEmpty()) {
				last = line - 1;
			}
			if (kind == ISQLCommand.Kind.SQL) {
				int semicolon = scanner.scan(current);
				if (semicolon >= 0) {
					return new Command(kind, trimEnd(text.substring(0, offset + semicolon)), start, line - 1);
				}
			}
		}
		return new Command(kind, trimEnd(text), start, last);
	}

	/**
	 * A line that is not a command: blank, a comment, or a {@code /} with nothing to end.
	 */
	private static boolean skipped(String line) {
		String text = line.trim();
		String upper = text.toUpperCase(Locale.ROOT);
		return text.isEmpty() || text.equals("/") || text.startsWith("--") || upper.equals("REM") || upper.startsWith("REM ")
				|| upper.startsWith("REMARK ") || (text.startsWith("/*") && text.endsWith("*/"));
	}

	private static boolean plsql(List<String> words) {
		String first = words.get(0);
		if ("DECLARE".equals(first) || "BEGIN".equals(first)) {
			return true;
		}
		if (!"CREATE".equals(first)) {
			return false;
		}
		for (String word : words.subList(1, words.size())) {
			if (PLSQL_UNITS.contains(word)) {
				return true;
			}
			if (!CREATE_MODIFIERS.contains(word)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The first few words of the line, upper case; at least one (possibly empty).
	 */
	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.split("[\\s;(]+")) {
			if (!word.isEmpty() && words.size() < 6) {
				words.add(word.toUpperCase(Locale.ROOT));
			}
		}
		if (words.isEmpty()) {
			words.add("");
		}
		return words;
	}

	private static String trimEnd(CharSequence text) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			--end;
		}
		return text.subSequence(0, end).toString();
	}

	/**
	 * The names of the {@code :name} placeholders of the text, outside literals and comments.
	 */
	static List<String> bindNames(String text) {
		Set<String> names = new LinkedHashSet<String>();
		Scanner scanner = new Scanner();
		int n = text.length();
		for (int i = 0; i < n; ++i) {
			boolean code = scanner.step(text, i) == Scanner.CODE;
			char c = text.charAt(i);
			if (code && c == ':' && i + 1 < n && Character.isLetter(text.charAt(i + 1)) && (i == 0 || !identifierPart(text.charAt(i - 1)))) {
				int end = i + 1;
				while (end < n && identifierPart(text.charAt(end))) {
					++end;
				}
				names.add(text.substring(i + 1, end));
			}
		}
		return new ArrayList<String>(names);
	}

	private static boolean identifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == ':';
	}

	/**
	 * Follows literals ({@code '...'}, {@code q'[...]'}), quoted identifiers and comments across
	 * the lines of a command.
	 */
	private static final class Scanner {

		/**
		 * Scans one line; the offset in it of a {@code ;} that ends the line outside literals and
		 * comments, else -1.
		 */
		int scan(String text) {
			int semicolon = -1;
			for (int i = 0; i < text.length(); ++i) {
				int what = step(text, i);
				char c = text.charAt(i);
				if (what != COMMENT && !Character.isWhitespace(c)) {
					semicolon = what == CODE && c == ';' ? i : -1;
				}
			}
			lineComment = false;
			return inside() ? -1 : semicolon;
		}

		/**
		 * Moves over the character at i: {@link #CODE}, {@link #LITERAL} or {@link #COMMENT}.
		 */
		int step(String text, int i) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineComment = false;
			}
			if (skip > 0) {
				--skip;
				return skipping;
			}
			if (lineComment) {
				return COMMENT;
			}
			if (blockComment) {
				if (c == '*' && text.startsWith("*/", i)) {
					blockComment = false;
					skip(1, COMMENT);
				}
				return COMMENT;
			}
			if (close != 0) {
				if (qQuote != 0) {
					if (c == close && text.startsWith("'", i + 1)) {
						close = 0;
						qQuote = 0;
						skip(1, LITERAL);
					}
				} else if (c == close) {
					if (text.startsWith(String.valueOf(close) + close, i)) {
						skip(1, LITERAL);
					} else {
						close = 0;
					}
				}
				return LITERAL;
			}
			if (c == '-' && text.startsWith("--", i)) {
				lineComment = true;
				return COMMENT;
			}
			if (c == '/' && text.startsWith("/*", i)) {
				blockComment = true;
				skip(1, COMMENT);
				return COMMENT;
			}
			if ((c == 'q' || c == 'Q') && text.startsWith("'", i + 1) && i + 2 < text.length() && (i == 0 || !identifierPart(text.charAt(i - 1)))) {
				char open = text.charAt(i + 2);
				int k = "[{(<".indexOf(open);
				close = k >= 0 ? "]})>".charAt(k) : open;
				qQuote = open;
				skip(2, LITERAL);
				return LITERAL;
			}
			if (c == '\'' || c == '"') {
				close = c;
				return LITERAL;
			}
			return CODE;
		}

		private void skip(int count, int what) {
			skip = count;
			skipping = what;
		}

		boolean inside() {
			return blockComment || close != 0;
		}

		static final int CODE = 0;
		static final int LITERAL = 1;
		static final int COMMENT = 2;

		private boolean lineComment;
		private boolean blockComment;
		private char close;
		private char qQuote;
		private int skip;
		private int skipping;
	}

	private static final class Command implements ISQLCommand {

		Command(Kind kind, String sql, int start, int end) {
			this.kind = kind;
			this.sql = sql;
			this.start = start + 1;
			this.end = end + 1;
			this.binds = kind == Kind.SQLPLUS ? Collections.<String> emptyList() : Collections.unmodifiableList(bindNames(sql));
		}

		@Override
		public Kind getKind() {
			return kind;
		}

		@Override
		public String getSql() {
			return sql;
		}

		@Override
		public int getStartLine() {
			return start;
		}

		@Override
		public int getEndLine() {
			return end;
		}

		@Override
		public List<String> getBindNames() {
			return binds;
		}

		@Override
		public String toString() {
			return kind + " " + sql;
		}

		private final Kind kind;
		private final String sql;
		private final int start;
		private final int end;
		private final List<String> binds;
	}

	private static final Set<String> RUNNER_COMMANDS = new HashSet<String>(Arrays.asList("SET", "SHOW", "PROMPT", "EXEC", "EXECUTE", "SPOOL",
			"WHENEVER", "DEFINE", "UNDEFINE", "VARIABLE", "VAR", "PRINT", "SHUTDOWN", "STARTUP", "CONNECT", "HOST", "PAUSE", "TIMING"));
	private static final Set<String> PLSQL_UNITS = new HashSet<String>(Arrays.asList("PROCEDURE", "FUNCTION", "PACKAGE", "TRIGGER", "TYPE",
			"LIBRARY"));
	private static final Set<String> CREATE_MODIFIERS = new HashSet<String>(Arrays.asList("OR", "REPLACE", "EDITIONABLE", "NONEDITIONABLE"));

	private final String[] lines;
	private int line;
}
