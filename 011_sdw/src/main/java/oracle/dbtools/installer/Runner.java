package oracle.dbtools.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Runs installer scripts with the script runner.
 */
public final class Runner {

	/**
	 * Runs each script, read from the class path, on the connection, with its arguments as the
	 * substitution variables {@code &1}, {@code &2}, ... The first failing command stops the
	 * install: its script's work is rolled back and the failure thrown. Each script that succeeds
	 * is committed.
	 */
	public static void executeScriptsFromJar(ClassLoaderResources resources, Connection conn, Scripts scripts) throws IOException, SQLException {
		for (Scripts.Script script : scripts) {
			LOG.info("Running " + script.name() + ": " + script.description());
			ScriptParser parser;
			try (InputStream in = resources.get(script.path()).inputStream()) {
				parser = new ScriptParser(in);
			}
			ScriptRunnerContext ctx = new ScriptRunnerContext();
			ctx.setSqlError(1);
			for (int i = 0; i < script.args().size(); ++i) {
				ctx.define(String.valueOf(i + 1), script.args().get(i));
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ScriptRunner runner = new ScriptRunner(conn, output, ctx);
			for (ISQLCommand cmd = parser.next(); cmd != null && !ctx.isExited(); cmd = parser.next()) {
				runner.run(cmd);
			}
			LOG.fine(new String(output.toByteArray(), StandardCharsets.UTF_8));
			if (ctx.getLastError() != null) {
				if (!conn.getAutoCommit()) {
					conn.rollback();
				}
				LOG.severe(new String(output.toByteArray(), StandardCharsets.UTF_8));
				throw new SQLException("The script " + script.path() + " failed: " + ctx.getLastError().getMessage(), ctx.getLastError());
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		}
	}

	private Runner() {
	}

	private static final Log LOG = Log.get(Runner.class);
}
