package oracle.dbtools.restsql.runner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;

/**
 * Runs the commands of a script on the connection of its dependencies with the script runner, in
 * order, and hands the outcome of each to the response writer. A failing command is reported and
 * the script goes on, as SQL*Plus does.
 */
public class SQLExecutor {

	public SQLExecutor(SQLDependencies deps) {
		this.deps = deps;
	}

	public void executeScript(Script script, SQLResponseWriter writer, HttpServletRequest request, HttpServletResponse response) throws IOException {
		writer.start(script);
		int id = 0;
		for (SQLProcess process : script) {
			for (SQLRequest sqlRequest : process) {
				ScriptRunnerContext ctx = new ScriptRunnerContext();
				// '&' in REST-enabled SQL is text, not a substitution variable
				ctx.setSubstitutionOn(false);
				SQLException bindError = null;
				try {
					ctx.getBinds().putAll(new DataValueBindConverter(sqlRequest.getBinds()).convertToMap());
				} catch (SQLException e) {
					bindError = e;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ScriptRunner runner = new ScriptRunner(deps.conn, output, ctx);
				for (ISQLCommand command : sqlRequest.getCommands()) {
					++id;
					output.reset();
					Statement stmt = null;
					try {
						if (bindError != null) {
							throw bindError;
						}
						stmt = runner.execute(command);
						String feedback = stmt == null || stmt.getResultSet() != null ? null : runner.feedback(command, stmt);
						writer.write(id, command, stmt, lines(output, feedback), null);
					} catch (SQLException e) {
						if (deps.log != null) {
							deps.log.finest("Statement " + id + " failed: " + e.getMessage());
						}
						failed(writer, id, command, lines(output, null), e);
					} finally {
						Closeables.close(stmt);
					}
				}
			}
		}
		writer.end();
	}

	/**
	 * Writes the failure of a command; without a statement nothing is read from the database.
	 */
	private static void failed(SQLResponseWriter writer, int id, ISQLCommand command, List<String> lines, SQLException error) throws IOException {
		try {
			writer.write(id, command, null, lines, error);
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The lines the runner wrote, then the feedback.
	 */
	private static List<String> lines(ByteArrayOutputStream output, String feedback) {
		List<String> lines = new ArrayList<String>();
		String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
		for (String line : text.split("\n")) {
			if (!line.isEmpty()) {
				lines.add(line);
			}
		}
		if (feedback != null) {
			lines.add(feedback);
		}
		return lines;
	}

	private final SQLDependencies deps;
}
