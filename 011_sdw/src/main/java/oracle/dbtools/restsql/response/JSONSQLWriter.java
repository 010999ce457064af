/*
 * Streams the response of a script as JSON through three calls that must come in order. start
 * opens the writer on the servlet output stream, writes the optional binds array and leaves the
 * items array open; write appends one object per command; end closes the array and the object and
 * flushes. The json field is set only by start, so write or end cannot come before it. For each
 * command, write reads the whole result set first and then adds errorCode, resultSet or result
 * depending on the error, the result set and the statement.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Writes the response of a script as one JSON document to the response's body:
 * 
 * <pre>
 * {"items": [{"statementId": 1, "statementType": "query", "statementText": "select ...",
 *             "resultSet": {"items": [{"status": "OPEN READ WRITE"}], "count": 1}},
 *            {"statementId": 2, "statementType": "plsql", "statementText": "begin ... end;", "result": 0},
 *            {"statementId": 3, "statementType": "ddl", "statementText": "...", "errorCode": 942, "errorMessage": "..."}]}
 * </pre>
 * 
 * A statement's type is {@code query}, {@code dml}, {@code ddl}, {@code plsql} or {@code sqlplus}
 * (a command of the script runner). The flags add more: a query's column {@code metadata}, each
 * statement's lines in the script ({@code statementPos}), the text the command reported
 * ({@code response}), and the request's {@code binds}.
 */
public class JSONSQLWriter implements SQLResponseWriter {

	public JSONSQLWriter(HttpServletRequest request, HttpServletResponse response, SQLDependencies deps, boolean metadata,
			boolean positions, boolean responseText, boolean binds) {
		this.response = response;
		this.metadata = metadata;
		this.positions = positions;
		this.responseText = responseText;
		this.binds = binds;
	}

	@Override
	public void start(Script script) throws IOException {
		json = new JSONStreamsProvider().jsonWriter(response.getOutputStream());
		json.startObject();
		// Binds are echoed before the items, flattened over every request of every process, with
		// the mode in lower case, e.g. IN_OUT becomes in_out.
		if (binds) {
			json.propertyName("binds");
			json.startArray();
			for (SQLProcess process : script) {
				for (SQLRequest request : process) {
					for (SQLBind bind : request.getBinds()) {
						json.startObject();
						json.property("name", bind.getName());
						json.property("data_type", bind.getTypeName());
						json.property("mode", bind.getAccess().name().toLowerCase(Locale.ROOT));
						json.propertyName("value");
						value(bind.getValue());
						json.endObject();
					}
				}
			}
			json.endArray();
		}
		json.propertyName("items");
		json.startArray();
	}

	@Override
	public void write(int id, ISQLCommand command, Statement stmt, List<String> lines, SQLException error) throws IOException, SQLException {
		ResultSet rs = stmt == null ? null : stmt.getResultSet();
		List<String> columns = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<Object[]> rows = new ArrayList<Object[]>();
		// Rows are buffered here so that a SQLException while fetching escapes before this item's
		// object is opened, which keeps the JSON balanced.
		if (rs != null) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); ++i) {
				columns.add(md.getColumnLabel(i));
				types.add(md.getColumnTypeName(i));
			}
			while (rs.next()) {
				Object[] row = new Object[columns.size()];
				for (int i = 0; i < row.length; ++i) {
					row[i] = column(rs, md.getColumnType(i + 1), i + 1);
				}
				rows.add(row);
			}
		}
		json.startObject();
		json.propertyName("statementId");
		json.value(id);
		// The query flag only says whether a result set came back; a failed select has none, but
		// its first word still types it as a query.
		json.property("statementType", type(command, rs != null));
		if (positions) {
			json.propertyName("statementPos");
			json.startObject();
			json.propertyName("startLine");
			json.value(command.getStartLine());
			json.propertyName("endLine");
			json.value(command.getEndLine());
			json.endObject();
		}
		json.property("statementText", command.getSql());
		if (responseText) {
			json.propertyName("response");
			json.startArray();
			for (String line : lines) {
				json.value(line);
			}
			json.endArray();
		}
		if (error != null) {
			json.propertyName("errorCode");
			json.value(error.getErrorCode());
			json.property("sqlState", error.getSQLState());
			json.property("errorMessage", error.getMessage());
		} else if (rs != null) {
			json.propertyName("resultSet");
			json.startObject();
			if (metadata) {
				json.propertyName("metadata");
				json.startArray();
				for (int i = 0; i < columns.size(); ++i) {
					json.startObject();
					json.property("columnName", columns.get(i));
					json.property("jsonColumnName", columns.get(i).toLowerCase(Locale.ROOT));
					json.property("columnTypeName", types.get(i));
					json.endObject();
				}
				json.endArray();
			}
			json.propertyName("items");
			json.startArray();
			for (Object[] row : rows) {
				json.startObject();
				for (int i = 0; i < row.length; ++i) {
					// Row keys are the lower-cased column labels, e.g. a column aliased N is
					// written as "n".
					json.propertyName(columns.get(i).toLowerCase(Locale.ROOT));
					value(row[i]);
				}
				json.endObject();
			}
			json.endArray();
			json.propertyName("count");
			json.value(rows.size());
			json.endObject();
		} else if (stmt != null) {
			json.propertyName("result");
			// getUpdateCount returns -1 when there is no count, and that is written as 0.
			json.value(Math.max(0, stmt.getUpdateCount()));
		}
		json.endObject();
	}

	@Override
	public void end() throws IOException {
		json.endArray();
		json.endObject();
		json.flush();
	}

	private static String type(ISQLCommand command, boolean query) {
		switch (command.getKind()) {
		case SQLPLUS:
			return "sqlplus";
		case PLSQL:
			return "plsql";
		default:
			// For other kinds the first word decides: the trimmed text is split once on whitespace
			// or an opening parenthesis, e.g. "insert into t values (1)" gives INSERT, hence dml,
			// and "create table t (id number)" gives CREATE, hence ddl.
			String first = command.getSql().trim().split("[\\s(]+", 2)[0].toUpperCase(Locale.ROOT);
			if (query || first.equals("SELECT") || first.equals("WITH")) {
				return "query";
			}
			return DML.contains(first) ? "dml" : "ddl";
		}
	}

	private static Object column(ResultSet rs, int type, int i) throws SQLException {
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			// All numeric types are read as BigDecimal, so no digits are lost to double rounding.
			return rs.getBigDecimal(i);
		case Types.BOOLEAN:
		case Types.BIT:
			// getBoolean returns false for SQL NULL, so wasNull is checked in order to write null
			// instead.
			boolean b = rs.getBoolean(i);
			return rs.wasNull() ? null : b;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			Timestamp t = rs.getTimestamp(i);
			// Dates and timestamps are written as the ISO-8601 text of their instant, in UTC with
			// a trailing Z.
			return t == null ? null : t.toInstant().toString();
		default:
			return rs.getString(i);
		}
	}

	private void value(Object value) {
		// BigDecimal is tested before Number so that it reaches its own overload; anything that is
		// not a number or a boolean, such as a date text, is written as a string, and null as JSON
		// null.
		if (value instanceof BigDecimal) {
			json.value((BigDecimal) value);
		} else if (value instanceof Number) {
			json.value((Number) value);
		} else if (value instanceof Boolean) {
			json.value((Boolean) value);
		} else {
			json.value(value == null ? null : value.toString());
		}
	}

	/**
	 * Only these first words count as dml; any other statement that is not a query is reported as
	 * ddl.
	 */
	private static final java.util.Set<String> DML = new java.util.HashSet<String>(java.util.Arrays.asList("INSERT", "UPDATE", "DELETE",
			"MERGE"));

	private final HttpServletResponse response;
	private final boolean metadata;
	private final boolean positions;
	private final boolean responseText;
	private final boolean binds;
	private JSONWriter json;
}
