/*
 * Answers a GET with the parsing schemas and URL patterns that the signed-in user may use for
 * ad-hoc SQL, read from ALL_ADHOC_PERMISSIONS on the injected connection. doGet takes the user
 * name from the request principal and runs the query. It hands the open result set to
 * generateJSONResponse, which streams it out as JSON before the statement and result set are
 * closed.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Returns the list of available schemas for the current logged in user
 *
 */

@Dispatches(value = @PathTemplate(value = "/_sdwservices/adhoc_schemas/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@Provides
@Priority(5)
public class SDWAvailableSchemas extends HttpServlet {

    private static final long serialVersionUID = 3243253469728483841L;

    private static final String USER = "username";
    private static final String SCHEMA = "schema";
    private static final String PATTERN = "url-mapping";

    private final Connection conn;
    private final JSONStreams json;

    @Inject
    SDWAvailableSchemas(final Connection conn, final JSONStreams json) {
        super();
        this.conn = conn;
        this.json = json;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException { 
        PreparedStatement currentSchemaStmt = null;
        ResultSet currentSchemaRS = null;

        // With no principal, the query runs with an empty name, which Oracle treats as null, so no
        // row matches and the response holds an empty items array.
        String currentUser = ""; //defensive check

        if(req != null && req.getUserPrincipal() != null) {
            currentUser = req.getUserPrincipal().getName();
        }

        try {
            currentSchemaStmt = conn.prepareStatement("select PARSING_SCHEMA, PATTERN from ALL_ADHOC_PERMISSIONS where username = :username");
            // The single placeholder is bound by position.
            currentSchemaStmt.setString(1, currentUser);
            currentSchemaRS = currentSchemaStmt.executeQuery();
            // This is set before getWriter is called, so the writer encodes the names as UTF-8.
            resp.setCharacterEncoding("UTF-8");
            generateJSONResponse(currentSchemaRS, resp.getWriter());
        } catch(SQLException e) {
            throw new InternalServerException(e);
        } finally {
            // Closes both the statement and the result set whether or not the query and writing
            // succeeded.
            Closeables.close(currentSchemaStmt, currentSchemaRS);
        }

        try {
            resp.setContentType(ContentTypes.JSON.toString());
            resp.flushBuffer();
        } catch(IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Writes {"items":[{"schema":...,"url-mapping":...}]} with one object per row, in result set
     * order; no rows gives an empty array. The caller owns the result set and closes it.
     */
    private void generateJSONResponse(final ResultSet rs, final Writer writer) throws SQLException {
        JSONWriter jw = json.jsonWriter(writer);
        jw.startObject();
        jw.propertyName("items");
        jw.startArray();

        while(rs.next()) {
            jw.startObject();

            jw.property(SCHEMA, rs.getString("PARSING_SCHEMA"));
            jw.property(PATTERN, rs.getString("PATTERN"));

            jw.endObject();
        }

        jw.endArray();
        jw.endObject();
    }
}
