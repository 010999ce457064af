// Stand-in for the SQL tooling library's formatter (outside code): a small SQL formatter.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Formats SQL text: each main clause ({@code SELECT}, {@code FROM}, {@code WHERE}, joins,
 * {@code GROUP BY}, {@code ORDER BY}, ...) starts a line, indented by its depth of parentheses;
 * blanks are made single, commas are followed by one blank, and statements ending in {@code ;} are
 * separated by an empty line. Comments, string literals and quoted identifiers are kept as written.
 * The option {@link #idCase} sets the case of the other words (keywords and identifiers).
 */
public class Format {

	/**
	 * The option that sets the case of keywords and identifiers; its value is a {@link Case}.
	 */
	public static final String idCase = "idCase";

	/**
	 * The case words are given.
	 */
	public enum Case {
		/** As written */
		NONE,
		UPPER,
		LOWER
	}

	/**
	 * Sets the options of every formatter (they replace the options set before).
	 */
	public static void setOptions(Map<String, Object> options) {
		OPTIONS = options == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(options));
	}

	public String format(String sql) {
		if (sql == null) {
			return null;
		}
		Object option = OPTIONS.get(idCase);
		Case wordCase = option instanceof Case ? (Case) option : Case.NONE;
		List<Token> tokens = tokens(sql);
		StringBuilder out = new StringBuilder();
		int depth = 0;
		String previousWord = null;
		String statementStart = null;
		boolean lineStart = true;
		for (int i = 0; i < tokens.size(); ++i) {
			Token token = tokens.get(i);
			String text = token.text;
			if (token.kind == Kind.WORD) {
				String upper = text.toUpperCase(Locale.ROOT);
				if (statementStart == null) {
					statementStart = upper;
				}
				if (!lineStart && breaksBefore(upper, previousWord, statementStart)) {
					newLine(out, depth);
					lineStart = true;
				}
				previousWord = upper;
				text = wordCase == Case.UPPER ? upper : wordCase == Case.LOWER ? text.toLowerCase(Locale.ROOT) : text;
			} else if (token.kind != Kind.COMMENT) {
				previousWord = null;
			}
			if (!lineStart && spaceBefore(token, i == 0 ? null : tokens.get(i - 1))) {
				out.append(' ');
			}
			out.append(text);
			lineStart = false;
			if ("(".equals(text)) {
				++depth;
			} else if (")".equals(text) && depth > 0) {
				--depth;
			}
			if (token.kind == Kind.COMMENT && text.startsWith("--")) {
				newLine(out, depth);
				lineStart = true;
			} else if (";".equals(text)) {
				out.append("\n");
				newLine(out, 0);
				lineStart = true;
				depth = 0;
				statementStart = null;
				previousWord = null;
			}
		}
		return out.toString().replaceAll("[ \t]+\n", "\n").trim();
	}

	private static boolean breaksBefore(String word, String previousWord, String statementStart) {
		if (BREAKS.contains(word)) {
			// "UNION ALL SELECT" breaks once, before UNION
			return !("SELECT".equals(word) && ("ALL".equals(previousWord) || "UNION".equals(previousWord)));
		}
		// "LEFT OUTER JOIN" breaks once, before LEFT
		if ("JOIN".equals(word) || JOIN_WORDS.contains(word) && !"OUTER".equals(word)) {
			return !JOIN_WORDS.contains(previousWord);
		}
		return "SET".equals(word) && "UPDATE".equals(statementStart);
	}

	private static boolean spaceBefore(Token token, Token previous) {
		if (previous == null) {
			return false;
		}
		String text = token.text;
		if (",".equals(text) || ";".equals(text) || ")".equals(text) || ".".equals(text)) {
			return false;
		}
		if (",".equals(previous.text)) {
			return true;
		}
		if ("(".equals(previous.text) || ".".equals(previous.text)) {
			return false;
		}
		return token.spaceBefore || previous.kind == Kind.COMMENT;
	}

	private static void newLine(StringBuilder out, int depth) {
		out.append('\n');
		for (int i = 0; i < depth; ++i) {
			out.append("    ");
		}
	}

	private enum Kind {
		WORD, QUOTED, COMMENT, OTHER
	}

	private static final class Token {

		Token(Kind kind, String text, boolean spaceBefore) {
			this.kind = kind;
			this.text = text;
			this.spaceBefore = spaceBefore;
		}

		final Kind kind;
		final String text;
		final boolean spaceBefore;
	}

	private static List<Token> tokens(String sql) {
		List<Token> tokens = new ArrayList<Token>();
		int n = sql.length();
		int i = 0;
		boolean space = false;
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			Kind kind;
			if (Character.isWhitespace(c)) {
				space = true;
				++i;
				continue;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				i = sql.indexOf('\n', i);
				i = i < 0 ? n : i;
				kind = Kind.COMMENT;
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				i = sql.indexOf("*/", i + 2);
				i = i < 0 ? n : i + 2;
				kind = Kind.COMMENT;
			} else if (c == '\'' || c == '"') {
				i = closing(sql, i, c);
				kind = Kind.QUOTED;
			} else if (Character.isLetter(c) || c == '_') {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
					++i;
				}
				// q'[...]' and n'...' literals
				if (i < n && sql.charAt(i) == '\'' && i - start == 1 && "qQnN".indexOf(c) >= 0) {
					i = "qQ".indexOf(c) >= 0 && i + 1 < n ? qClosing(sql, i) : closing(sql, i, '\'');
					kind = Kind.QUOTED;
				} else {
					kind = Kind.WORD;
				}
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					++i;
				}
				kind = Kind.OTHER;
			} else if (c == ':' && i + 1 < n && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
				++i;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
					++i;
				}
				kind = Kind.OTHER;
			} else {
				i += i + 1 < n && OPERATORS.contains(sql.substring(i, i + 2)) ? 2 : 1;
				kind = Kind.OTHER;
			}
			tokens.add(new Token(kind, sql.substring(start, i), space));
			space = false;
		}
		return tokens;
	}

	/** The end of the quoted text starting at {@code i} (a doubled quote stays inside). */
	private static int closing(String sql, int i, char quote) {
		int n = sql.length();
		++i;
		while (i < n) {
			if (sql.charAt(i) == quote) {
				if (i + 1 < n && sql.charAt(i + 1) == quote) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			++i;
		}
		return n;
	}

	/** The end of a {@code q'<d>...<d>'} literal whose quote is at {@code i}. */
	private static int qClosing(String sql, int i) {
		char open = sql.charAt(i + 1);
		int k = "[{(<".indexOf(open);
		char close = k >= 0 ? "]})>".charAt(k) : open;
		int end = sql.indexOf(close + "'", i + 2);
		return end < 0 ? sql.length() : end + 2;
	}

	private static final Set<String> BREAKS = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE", "GROUP", "ORDER",
			"HAVING", "UNION", "INTERSECT", "MINUS", "VALUES", "CONNECT", "START", "RETURNING"));
	private static final Set<String> JOIN_WORDS = new HashSet<String>(Arrays.asList("LEFT", "RIGHT", "INNER", "FULL", "CROSS",
			"NATURAL", "OUTER"));
	private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList("<=", ">=", "<>", "!=", "||", ":=", "=>", "**"));
	private static volatile Map<String, Object> OPTIONS = Collections.emptyMap();
}
