/*
 * Handles POST requests to the database status path for callers holding the admin privilege and
 * answers with the instance status as JSON. Each request builds its own dependency set with a new
 * bequeath connection, because the servlet instance is shared by concurrent requests. The request
 * body is replaced with a generated JSON definition wrapping a fixed query. That definition is
 * parsed into a script, and the script is run through `SQLExecutor` with a JSON response writer.
 * The connection is closed when the request ends.
 */
package oracle.dbtools.sdw.dba.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.sdw.connections.BequeathSQLDependencies;

@Dispatches({ @PathTemplate(value = "/_sdwservices/database/status", methods = "POST", requiresPrivilege = "oracle.dbtools.sdw.admin") })
@Provides
@Priority(5)
public class DBStatus extends HttpServlet {
	private final BequeathSQLDependencies sqlDeps;
	private final HttpRequests requests;
	// Joins the instance status and the database open mode with a space; for example, `OPEN` and
	// `READ WRITE` give `OPEN READ WRITE`.
	private static final String DB_STATUS_STATEMENT = "select i.status || ' ' || d.open_mode status from v$instance i, v$database d";
	private static final long serialVersionUID = -2263474204768723279L;
	@Inject
	DBStatus(BequeathSQLDependencies sqlDeps, HttpRequests requests) {
		this.sqlDeps = sqlDeps;
		this.requests = requests;
	}

	// If opening the bequeath connection fails, the exception is thrown before the try block, so
	// there is no connection to close.
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// per request, the servlet instance is shared between concurrent requests
		SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
		try {
		String statement = createRestSQLDefinition();
		HttpServletRequestBuilder builder = requests.modify(req);
		// Whatever body the client sent is discarded; only the generated statement definition is
		// parsed.
		builder.body(StreamCopy.toInputStream(statement));
		HttpServletRequest mutatedRequest = builder.build();
		// The recognizer receives the shared injected dependencies, while the writer and executor
		// below use the per-request copy that holds the connection.
		JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), sqlDeps, mutatedRequest);
		Script script = recognizer.getScript();
		resp.setContentType(ContentTypes.JSON.mediaType());
		SQLResponseWriter writer = new JSONSQLWriter(mutatedRequest, resp, mutatedSqlDeps, true, true, true, true);
		SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
		mutatedSqlDeps.log.finest("Attempting to get the db status");
		sqlExecutor.executeScript(script, writer, mutatedRequest, resp);
		mutatedSqlDeps.log.finest("Obtained the db status");

		} finally {
			// The bequeath connection is closed on every path, also when no script runs.
			Closeables.close(mutatedSqlDeps.conn);
		}
	}
	// Builds `{"statementText": "<status query>"}` in memory; `toString` decodes the bytes with
	// the platform default charset.
	private String createRestSQLDefinition() throws IOException {
		JSONStreams jsonStreams = new JSONStreamsProvider();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
		jsonWriter.startObject();
		jsonWriter.propertyName("statementText");
		jsonWriter.value(DB_STATUS_STATEMENT);
		jsonWriter.endObject();
		// The writer is flushed so that all written JSON is in `bos` before it is read.
		jsonWriter.flush();
		return bos.toString();
	}

}
