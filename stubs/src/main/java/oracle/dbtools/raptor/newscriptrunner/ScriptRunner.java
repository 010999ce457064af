// Stand-in for the SQL tooling library's script runner (outside code): runs the commands of a parsed script.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Runs the commands of a script on a connection, with the settings, binds and substitution
 * variables of its {@link ScriptRunnerContext}. Runner commands change the context:
 * {@code SET FEEDBACK|DEFINE|VERIFY ON|OFF}, {@code DEFINE name = value},
 * {@code WHENEVER SQLERROR EXIT [code]|CONTINUE} and {@code PROMPT text}; {@code EXECUTE call}
 * runs the call as a PL/SQL block, and {@code SHUTDOWN} and {@code STARTUP} are passed on to the
 * database; other runner commands are ignored.
 */
public class ScriptRunner {

	public ScriptRunner(Connection conn, OutputStream out, ScriptRunnerContext ctx) {
		this.conn = conn;
		this.ctx = ctx;
		this.out = new OutputStreamWriter(out, java.nio.charset.Charset.forName(ScriptRunnerContext.getOutputEncoding()));
	}

	/**
	 * Runs the command and writes its outcome to the output: the rows of a query, the feedback, or
	 * the failure, which is also recorded in the context. Nothing is run once a failure has stopped
	 * the run.
	 */
	public void run(ISQLCommand cmd) throws IOException {
		if (ctx.isExited()) {
			return;
		}
		Statement stmt = null;
		try {
			stmt = execute(cmd);
			if (stmt != null) {
				ResultSet rs = stmt.getResultSet();
				if (rs != null) {
					print(rs);
				} else {
					String feedback = feedback(cmd, stmt);
					if (feedback != null) {
						println(feedback);
					}
				}
			}
		} catch (SQLException e) {
			ctx.failed(e);
			println("Error starting at line : " + cmd.getStartLine());
			println(cmd.getSql());
			println("Error report -");
			println(e.getMessage());
		} finally {
			close(stmt);
		}
		out.flush();
	}

	/**
	 * Runs a SQL statement or PL/SQL unit with the binds of the context and gives its statement,
	 * which the caller reads (result set or update count) and closes. A runner command is applied
	 * to the context and gives null, unless it runs something on the database.
	 */
	public Statement execute(ISQLCommand cmd) throws SQLException {
		switch (cmd.getKind()) {
		case SQLPLUS:
			return command(cmd.getSql());
		case PLSQL:
			return execute(conn.prepareCall(substitute(cmd.getSql())), cmd.getBindNames());
		default:
			return execute(conn.prepareStatement(substitute(cmd.getSql())), cmd.getBindNames());
		}
	}

	/**
	 * The feedback of a command that returned no rows, e.g. {@code 1 row inserted.}; null when
	 * feedback is off or there is nothing to report.
	 */
	public String feedback(ISQLCommand cmd, Statement stmt) throws SQLException {
		if (!ctx.isFeedback() || stmt == null) {
			return null;
		}
		if (cmd.getKind() == ISQLCommand.Kind.PLSQL || words(cmd.getSql()).get(0).startsWith("EXEC")) {
			return "PL/SQL procedure successfully completed.";
		}
		List<String> words = words(cmd.getSql());
		String first = words.get(0);
		int count = stmt.getUpdateCount();
		switch (first) {
		case "INSERT":
		case "UPDATE":
		case "DELETE":
		case "MERGE":
			return count + (count == 1 ? " row " : " rows ") + (first.equals("MERGE") ? "merged" : first.toLowerCase(Locale.ROOT) + "d") + ".";
		case "CREATE":
		case "ALTER":
		case "DROP":
			for (String word : words.subList(1, words.size())) {
				if (!MODIFIERS.contains(word)) {
					return word.charAt(0) + word.substring(1).toLowerCase(Locale.ROOT) + " "
							+ (first.equals("DROP") ? "dropped" : first.toLowerCase(Locale.ROOT) + "ed").replace("ee", "e") + ".";
				}
			}
			return "Statement processed.";
		case "GRANT":
		case "REVOKE":
			return first.charAt(0) + first.substring(1).toLowerCase(Locale.ROOT) + " succeeded.";
		case "COMMIT":
		case "ROLLBACK":
			return first.charAt(0) + first.substring(1).toLowerCase(Locale.ROOT) + " complete.";
		default:
			return "Statement processed.";
		}
	}

	/**
	 * The text with each defined substitution variable {@code &name}, {@code &&name} or
	 * {@code &name.} replaced by its value, when substitution is on.
	 */
	public String substitute(String text) {
		if (!ctx.isSubstitutionOn() || text.indexOf('&') < 0) {
			return text;
		}
		Matcher m = SUBSTITUTION.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String value = ctx.getDefine(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(result);
		return result.toString();
	}

	private Statement execute(PreparedStatement stmt, List<String> binds) throws SQLException {
		try {
			for (String name : binds) {
				if (!stmt.isWrapperFor(OraclePreparedStatement.class)) {
					throw new SQLException("Named binds need a statement of the Oracle driver: " + name);
				}
				stmt.unwrap(OraclePreparedStatement.class).setObjectAtName(name, ctx.getBinds().get(name));
			}
			stmt.execute();
			return stmt;
		} catch (SQLException | RuntimeException e) {
			close(stmt);
			throw e;
		}
	}

	private Statement command(String text) throws SQLException {
		List<String> words = words(text);
		String first = words.get(0);
		String second = words.size() > 1 ? words.get(1) : "";
		String third = words.size() > 2 ? words.get(2) : "";
		switch (first) {
		case "SET":
			boolean on = "ON".equals(third);
			if (second.startsWith("FEED")) {
				ctx.setFeedback(on || (!"OFF".equals(third) && !third.equals("0")));
			} else if ("DEFINE".equals(second)) {
				ctx.setSubstitutionOn(!"OFF".equals(third));
			} else if (second.startsWith("VER")) {
				ctx.setVerify(on);
			}
			return null;
		case "DEFINE":
			Matcher define = DEFINE.matcher(text);
			if (define.matches()) {
				ctx.define(define.group(1), define.group(2).trim().replaceAll("^'(.*)'$", "$1"));
			}
			return null;
		case "WHENEVER":
			if ("SQLERROR".equals(second)) {
				ctx.setSqlError("EXIT".equals(third) ? exitCode(words) : 0);
			}
			return null;
		case "PROMPT":
			println(text.length() > 6 ? text.substring(7) : "");
			return null;
		case "EXEC":
		case "EXECUTE":
			String call = text.substring(first.length()).trim();
			String block = "BEGIN " + (call.endsWith(";") ? call : call + ";") + " END;";
			return execute(conn.prepareCall(substitute(block)), ScriptParser.bindNames(block));
		case "SHUTDOWN":
		case "STARTUP":
			return execute(conn.prepareStatement(text), ScriptParser.bindNames(""));
		default:
			return null;
		}
	}

	private static int exitCode(List<String> words) {
		if (words.size() > 3) {
			try {
				return Integer.parseInt(words.get(3));
			} catch (NumberFormatException e) {
				// FAILURE, SQL.SQLCODE and the like
			}
		}
		return 1;
	}

	private void print(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder header = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); ++i) {
			header.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
		}
		println(header.toString());
		int count = 0;
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); ++i) {
				String value = rs.getString(i);
				row.append(i > 1 ? "\t" : "").append(value == null ? "" : value);
			}
			println(row.toString());
			++count;
		}
		if (ctx.isFeedback()) {
			println(count == 0 ? "no rows selected" : count + (count == 1 ? " row selected." : " rows selected."));
		}
	}

	private void println(String line) {
		try {
			out.write(line);
			out.write('\n');
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				// closing quietly
			}
		}
	}

	private static List<String> words(String text) {
		List<String> words = new java.util.ArrayList<String>();
		for (String word : text.trim().split("[\\s(;\"]+")) {
			if (!word.isEmpty()) {
				words.add(word.toUpperCase(Locale.ROOT));
			}
		}
		if (words.isEmpty()) {
			words.add("");
		}
		return words;
	}

	private static final Pattern SUBSTITUTION = Pattern.compile("&&?([A-Za-z0-9_$#]+)\\.?");
	private static final Pattern DEFINE = Pattern.compile("(?is)\\s*DEF(?:INE)?\\s+([A-Za-z0-9_$#]+)\\s*=\\s*(.*)");
	private static final Set<String> MODIFIERS = new HashSet<String>(Arrays.asList("OR", "REPLACE", "FORCE", "NOFORCE", "EDITIONABLE",
			"NONEDITIONABLE", "GLOBAL", "TEMPORARY", "UNIQUE", "BITMAP", "PUBLIC", "PRIVATE", "PLUGGABLE"));

	private final Connection conn;
	private final Writer out;
	private final ScriptRunnerContext ctx;
}
