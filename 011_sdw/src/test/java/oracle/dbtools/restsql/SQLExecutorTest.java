/*
 * Runs one script end to end. JSONRecognizer parses the request, SQLExecutor runs each command on
 * a connection opened after EmulatedDatabase.use(), and JSONSQLWriter writes into an in-memory
 * body, which the test parses back and inspects item by item. The writer is built with positions
 * and response text on and with metadata and binds off, so the items carry statementPos and
 * response but no metadata.
 */
package oracle.dbtools.restsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.sdw.EmulatedDatabase;

/**
 * The REST-enabled SQL engine: a SQL*Plus style script is split into its commands, each runs in
 * order with the request's binds, and each outcome, a failure included, is one item of the JSON
 * response.
 */
public class SQLExecutorTest {

	@Test
	public void scriptIsSplitRunAndReportedStatementByStatement() throws Exception {
		EmulatedDatabase.use();
		String script = "set define off\n"
				+ "select 'a;b' x from dual;\n"
				+ "create table engine_t (id number)\n"
				+ "/\n"
				+ "-- a block ends at the / line only\n"
				+ "begin\n  null;\nend;\n/\n"
				+ "insert into engine_t values (:id);\n"
				+ "select * from no_such_table;\n"
				+ "select count(*) n from engine_t where id = :id";
		// The bind id is the JSON number 7 typed NUMBER, which DataValueBindConverter turns into
		// BigDecimal 7.
		String request = "{\"statementText\":" + quoted(script) + ",\"binds\":[{\"name\":\"id\",\"value\":7,\"data_type\":\"NUMBER\"}]}";
		try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/svc", "engine", "x")) {
			SQLDependencies deps = new SQLDependencies(FallbackLog.log(), conn, null, null, null, null, null, null, null, null, null, null,
					null, null);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new SQLExecutor(deps).executeScript(new JSONRecognizer(new StringReader(request), deps, null).getScript(),
					new JSONSQLWriter(null, response(body), deps, false, true, true, false), null, null);

			List<?> items = (List<?>) ((JSONObject) new JSONObjectsProvider().read(body.toString("UTF-8"))).get("items");
			assertEquals(7, items.size());
			String[] types = { "sqlplus", "query", "ddl", "plsql", "dml", "query", "query" };
			for (int i = 0; i < types.length; ++i) {
				assertEquals(types[i], item(items, i).get("statementType"));
			}
			// Row keys are lower-cased labels, so the alias x is read as "x".
			assertEquals("a;b", rows(item(items, 1)).get("x"));
			JSONObject create = item(items, 2);
			assertEquals("create table engine_t (id number)", create.get("statementText"));
			assertEquals(3, ((Number) ((JSONObject) create.get("statementPos")).get("startLine")).intValue());
			assertEquals(4, ((Number) ((JSONObject) create.get("statementPos")).get("endLine")).intValue());
			assertEquals("PL/SQL procedure successfully completed.", ((List<?>) item(items, 3).get("response")).get(0));
			// The insert's update count is one row.
			assertEquals(1, ((Number) item(items, 4).get("result")).intValue());
			JSONObject failed = item(items, 5);
			assertTrue(failed.get("errorMessage").toString().toUpperCase().contains("NO_SUCH_TABLE"));
			assertNull(failed.get("resultSet"));
			// the script goes on after a failure, and the bind reaches every statement
			assertEquals(1, ((Number) rows(item(items, 6)).get("n")).intValue());
		}
	}

	private static JSONObject item(List<?> items, int index) {
		return (JSONObject) items.get(index);
	}

	private static JSONObject rows(JSONObject item) {
		return (JSONObject) ((List<?>) ((JSONObject) item.get("resultSet")).get("items")).get(0);
	}

	private static String quoted(String text) {
		// Backslashes are escaped first, so the backslashes added for quotes and newlines are not
		// doubled.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static HttpServletResponse response(final ByteArrayOutputStream body) {
		// Forwards each byte to the in-memory body; isReady returns true, so no write listener is
		// needed.
		final ServletOutputStream out = new ServletOutputStream() {

			@Override
			public void write(int b) throws IOException {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		// Only getOutputStream gets an answer from this proxy, and every other method returns
		// null; JSONSQLWriter calls no other method of the response.
		return (HttpServletResponse) Proxy.newProxyInstance(SQLExecutorTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getOutputStream".equals(method.getName()) ? out : null);
	}
}
