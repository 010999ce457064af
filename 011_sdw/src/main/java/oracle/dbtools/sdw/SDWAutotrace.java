/*
 * Measures which session statistics one ad-hoc SQL statement increases and returns those increases
 * as JSON. doPost reads the statement from either a JSON script body or a raw SQL body. It then
 * switches on detailed statistics with prepareSession and takes a first snapshot of V$MYSTAT
 * through getInitialAutotraceMap. After the statement runs, getAutotraceSubtraction takes a second
 * snapshot and turns that same map into per-statistic deltas. restoreSession runs in a finally
 * block whatever happened, and writeJSONEntries writes the deltas that remain under an items
 * array.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.SQLServlet;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;

import org.apache.commons.fileupload.util.Streams;

/* This servlet is used to implement a very simple version of autotrace for
 * ad-hoc sql commands. Autotrace runs in the same connection as the user
 * query execution; the session statistics are read before and after the query
 * and only the counters that increased are reported.
 */
@Dispatches(value = @PathTemplate(value = "/_sdwservices/autotrace/", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@Provides
@Priority(5)
public class SDWAutotrace extends HttpServlet {

    private static final long serialVersionUID = 3213888247175517841L;

    /**
     * Runs as an anonymous PL/SQL block through prepareCall and puts the session on the most
     * detailed statistics level, with timing on, before the first snapshot is taken.
     */
    private final static String AUTOTRACE_SESSION_SETUP = "begin\n"
                    + " execute immediate 'alter session set statistics_level=ALL';\n"
                    + " execute immediate 'alter session set TIMED_STATISTICS = TRUE';\n"
                    + " end;";
    
    /**
     * Puts statistics_level back to TYPICAL after the trace; TIMED_STATISTICS is left as the setup
     * block set it.
     */
    private final static String AUTOTRACE_SESSION_RESTORE = "begin\n"
                    + " execute immediate 'alter session set statistics_level=TYPICAL';\n"
                    + " end;";

    /**
     * Joins each statistic name to this session's counter. The num column numbers rows in
     * STATISTIC# order and becomes the map key, so the two snapshots match a statistic by its
     * place in that order; the outer ORDER BY only sorts rows by name.
     */
    private static final String AUTOTRACE_STATEMENT = "select name,value, ROW_NUMBER() OVER (ORDER BY pt.STATISTIC#) num from V$STATNAME sn, V$mystat pt "
                    + "where sn.STATISTIC# = pt.STATISTIC# order by lower(name)";

    private static final String AT_NAME_KEY = "name";
    private static final String AT_VALUE_KEY = "value";

    private static final String RESP_ITEMS_KEY = "items";

    /**
     * Used for the session setup block, both snapshots, the raw-SQL path and the rollback in
     * restoreSession.
     */
    private final Connection conn;
    private final JSONStreams json;
    private final JDBCStatements jdbc;
    private final Statements stmts;
    private final Log LOG;
    /**
     * Supplies its own statement builder, JDBC helper and connection, which the JSON script path
     * uses instead of the fields above.
     */
    private final SQLDependencies sqlDeps;
    private final JSONObjects jsonObjects;
    private final JSONStreams jsonStreams;
    private final PathTemplates pathTemplates;

    private static final String POST_REQUEST_CONTENT_TYPE_JSON = "application/json";
    private static final String POST_REQUEST_CONTENT_TYPE_SQL = "application/sql";

    private static final String REQUEST = "request";
    
    
    @Inject
    SDWAutotrace(final Connection conn, final JDBCStatements jdbc, 
                    final Statements stmts, final JSONStreams json, 
                    final Log log, final JSONObjects jsonObjects, 
                    final JSONStreams jsonStreams, final PathTemplates pathTemplates,
                    final SQLDependencies sqlDeps) {

        super();
        this.conn = conn;
        this.jdbc = jdbc;
        this.json = json;
        this.stmts = stmts;
        this.LOG = log;
        this.jsonObjects = jsonObjects;
        this.jsonStreams = jsonStreams;
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
    }
    
    /**
     * Takes the first snapshot, with one entry per returned statistic that holds its raw
     * cumulative value under its num key. The statement and result set are closed in finally
     * whether or not the query succeeds.
     */
    private Map<BigDecimal, AutotraceEntry> getInitialAutotraceMap() throws SQLException {
        Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();
        PreparedStatement p = null;
        ResultSet rs = null;
        try {
            p = conn.prepareStatement(AUTOTRACE_STATEMENT);
            rs = p.executeQuery();
            while (rs.next()) {
                // Unquoted aliases are stored in upper case, so the labels NUM, VALUE and NAME
                // match the lowercase names in the query.
                BigDecimal key = rs.getBigDecimal("NUM");
                BigDecimal value = rs.getBigDecimal("VALUE");
                String name = rs.getString("NAME");

                AutotraceEntry entry = new AutotraceEntry();
                entry.name = name;
                entry.value = value;

                autotraceMap.put(key, entry);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(p);
            Closeables.close(rs);
        }
        return autotraceMap;
    }

    /**
     * Replaces each raw value in the given map with how far that statistic grew since the first
     * snapshot. It changes and returns the same map rather than building a new one.
     */
    private Map<BigDecimal, AutotraceEntry> getAutotraceSubtraction(Map<BigDecimal, AutotraceEntry> autotraceMap) 
                    throws SQLException {
        PreparedStatement p = null;
        ResultSet rs = null;
        try {
            p = conn.prepareStatement(AUTOTRACE_STATEMENT);
            rs = p.executeQuery();
            while (rs.next()) {
                BigDecimal key = rs.getBigDecimal("NUM");
                BigDecimal value = rs.getBigDecimal("VALUE");
                String name = rs.getString("NAME");

                AutotraceEntry oldEntry = autotraceMap.get(key);
                if (oldEntry == null) { //statistic missing from the initial snapshot
                    // A statistic with no baseline keeps its raw current value instead of a delta.
                    AutotraceEntry entry = new AutotraceEntry();
                    entry.name = name;
                    entry.value = value;

                    autotraceMap.put(key, entry);
                    continue;
                }

                BigDecimal oldValue = oldEntry.value;
                // Example: 100 before and 130 after gives 30, which is kept. 100 and 100 gives 0,
                // which is removed at the next check, and so is any growth below one, such as 0.5.
                BigDecimal subtraction = value.subtract(oldValue);
                if(subtraction.compareTo(BigDecimal.ONE) < 0) { //0 or negative values will end up here
                    autotraceMap.remove(key);
                    continue;
                }

                // The new entry takes the name recorded in the first snapshot.
                AutotraceEntry subtractionEntry = new AutotraceEntry();
                subtractionEntry.name = oldEntry.name;
                subtractionEntry.value = subtraction;

                autotraceMap.put(key, subtractionEntry);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(p);
            Closeables.close(rs);
        }
        return autotraceMap;
    }

    //No restriction is placed on what this query does.
    private void executeUserQuery(final Script script) throws SQLException {
        // Only the first SQL string of the first request of the first process is run, so the
        // script must hold at least one of each. The result set is closed without reading any
        // rows.
        BindableQuery q = null;
        ResultSet rs = null;
        try {
            SQLProcess sqlProc = script.iterator().next();
            SQLRequest sqlReq = sqlProc.iterator().next();
            String sql = sqlReq.getSQLs().get(0);
            Statement.Builder b = sqlDeps.stmts.query().append(sql);
            // Each bind is first declared on the builder by name, data type and access mode. Its
            // value is bound after the build, from the same bind list converted to a map.
            for (final SQLBind bindParam : sqlReq.getBinds()) {
                b.parameter(bindParam.getName(), bindParam.getDataType(), bindParam.getAccess());
            }
            final Statement stmt = b.build();
            q = sqlDeps.jdbc.query(sqlDeps.conn, stmt);
            q.bind(new DataValueBindConverter(sqlReq.getBinds()).convertToMap());
            rs = q.executeQuery();
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(rs);
            Closeables.close(q);
        }
    }

    /**
     * Raw-SQL path: runs the whole request body as one query on conn, with no binds, and closes
     * the result set without reading it.
     */
    private void executeUserQuery(String userStatement) throws SQLException {
        Statement userStmt = null;
        BindableQuery q = null;
        ResultSet userRs = null;
        try {
            Statement.Builder b = stmts.query().append(userStatement);
            userStmt = b.build();
            q = jdbc.query(conn, userStmt);
            userRs = q.executeQuery();
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(userRs);
            Closeables.close(q);
        }
    }

    /**
     * The steps must run in this order: prepare the session, take the first snapshot, run the
     * statement, then take the second snapshot. restoreSession sits in finally, so the statistics
     * level is reset and the transaction rolled back even when a step fails. Any SQLException
     * becomes an InternalServerException.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Script script = null;
        String bodyStatement = null;
        boolean jsonBody = false;

        // Prefix match, so a type with parameters such as a charset still matches. Any other type,
        // or none, is rejected before the body is read.
        if(req.getContentType() != null && req.getContentType().startsWith(POST_REQUEST_CONTENT_TYPE_JSON)) {
            jsonBody = true;
        } else if (req.getContentType() == null || !req.getContentType().startsWith(POST_REQUEST_CONTENT_TYPE_SQL)) {
            throw new UnsupportedMediaTypeException(Reason.reason(REQUEST, SQLServlet.ERROR_CONTENT_TYPE_NOT_ACCEPTED));
        }
        
        // A JSON body is parsed into a Script that carries binds, while an application/sql body is
        // read whole as the statement text.
        if(jsonBody) {
            InputRecognizer inputRecognizer = new JSONRecognizer(req.getReader(), sqlDeps, req);
            script = inputRecognizer.getScript();
        } else {
            bodyStatement = Streams.asString(req.getInputStream());
        }
        
        // Holds the first snapshot and then the deltas that are written to the response.
        Map<BigDecimal, AutotraceEntry> autotraceMap = new HashMap<BigDecimal, AutotraceEntry>();

        try {
            prepareSession(); //prepare session to turn on autotrace
            autotraceMap =  getInitialAutotraceMap();
            
            if(script != null) {
                executeUserQuery(script); //execute user's query
            } else {
                executeUserQuery(bodyStatement);
            }

            autotraceMap = getAutotraceSubtraction(autotraceMap);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        } finally {
            try {
                restoreSession(); //restore session state
            } catch (SQLException e) {
                throw new InternalServerException(e);
            }
        }

        // Reached only when tracing and restore both succeeded.
        try {
            resp.setContentType(ContentTypes.JSON.toString());
            PrintWriter jsonWriter = resp.getWriter();
            writeJSONEntries(jsonWriter, autotraceMap);
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Writes {"items":[{"name":...,"value":...}]}, with each value as a decimal string. The items
     * array is written even for a null or empty map, and entries come in HashMap order, not the
     * query's name order.
     */
    private void writeJSONEntries(PrintWriter writer, Map<BigDecimal, AutotraceEntry> entries) {
        JSONWriter jw = json.jsonWriter(writer);
        jw.startObject();

        jw.propertyName(RESP_ITEMS_KEY);
        jw.startArray();
        if (entries != null){
            Collection<AutotraceEntry> coll = entries.values();
            if(coll != null && coll.size() > 0) {
                for (final AutotraceEntry entry : coll) {
                    // Deltas below one are already removed, so a zero here can only be a raw value
                    // kept for a statistic that had no baseline.
                    if(entry == null || entry.value.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    jw.startObject();
                    jw.property(AT_NAME_KEY, entry.name);
                    jw.property(AT_VALUE_KEY, entry.value.toString());
                    jw.endObject();
                }
            }
        }
        jw.endArray();
        jw.endObject();
    }

    /**
     * If the setup block fails, this logs a warning and rethrows, so the trace stops before any
     * snapshot is taken.
     */
    private void prepareSession() throws SQLException {
        PreparedStatement p = null;
        try {
            p = conn.prepareCall(AUTOTRACE_SESSION_SETUP);
            p.execute();
        } catch (SQLException e) {
            LOG.warning("[SDW] ERROR PREPARING THE JDBC SESSION FOR AUTOTRACE");
            throw e;
        } finally {
            Closeables.close(p);
        }
    }

    private void restoreSession() throws SQLException {
        PreparedStatement p = null;
        try {
            // The rollback comes before the level is reset, so any uncommitted change made by the
            // traced statement is discarded.
            conn.rollback();
            p = conn.prepareCall(AUTOTRACE_SESSION_RESTORE);
            p.execute();
        } catch (SQLException e) {
            LOG.severe("[SDW] ERROR RESTORING THE JDBC SESSION AFTER AUTOTRACE");
            throw e;
        } finally {
            Closeables.close(p);
        }
    }
    
    /**
     * Holds a statistic name and either its raw value or its delta. The default value is zero,
     * which writeJSONEntries skips.
     */
    class AutotraceEntry {
        String name;
        BigDecimal value;

        AutotraceEntry() {
            name = "";
            value = BigDecimal.ZERO;
        }
    }
}
