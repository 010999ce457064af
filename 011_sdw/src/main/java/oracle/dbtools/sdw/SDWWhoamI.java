/*
 * Answers GET requests on the whoami service path with a single JSON object describing the caller
 * and the database session. doGet gathers the principal name, the first PARSING_SCHEMA and PATTERN
 * row of USER_ORDS_SCHEMAS and the version from Version.INSTANCE. It then reads the JDBC metadata
 * versions and the isCDB result and hands everything to generateJSONResponse. Every step uses the
 * one injected Connection, and any SQLException or write IOException is rethrown as
 * InternalServerException.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringWriter;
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
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

@Dispatches(value = { 
		@PathTemplate(value = "/_sdwservices/whoami/",  requiresPrivilege= "oracle.dbtools.auth.privileges.builtin.ResourceModules")
		})
@Provides
@Priority(5)
public class SDWWhoamI extends HttpServlet {
	private static final long serialVersionUID = 324325728483841L;
    // Property names of the JSON object, each written once by generateJSONResponse in this order.
    final static private String USER = "username";
    final static private String SCHEMA = "schema";
    final static private String PATTERN = "url-mapping";
    final static private String ORDS_VERSION = "ords-version";
    final static private String DB_MAJOR_VERSION = "db-major-version";
    final static private String DB_MINOR_VERSION = "db-minor-version";
    final static private String DB_IS_CDB = "db-is-cdb";
    // Connection supplied at construction and used by both doGet and isCDB; the servlet never
    // closes it.
    final private Connection conn;
    @Inject
    SDWWhoamI(Connection conn){
        this.conn=conn;
    }
        
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PreparedStatement currentSchemaStmt=null;
        ResultSet currentSchemaRS=null;
        // Empty strings are the reported defaults: username stays empty without a principal, and
        // schema, url-mapping and ords-version all stay empty when USER_ORDS_SCHEMAS has no row,
        // since the version is only read inside that branch.
        String currentUser = "", currentSchema = "", schemaPattern = "", ordsVersion="";

        //Get the current user
        if (req != null) {
            if (req.getUserPrincipal() != null) {
                currentUser = req.getUserPrincipal().getName();
            }
        } 


        //Query USER_ORDS_SCHEMAS
        try {
            currentSchemaStmt = conn.prepareStatement("select PARSING_SCHEMA, PATTERN from USER_ORDS_SCHEMAS");
            currentSchemaRS = currentSchemaStmt.executeQuery();
            // Only the first row is used; the query has no ORDER BY, so with several rows the
            // database decides which one is reported.
            boolean hasNext = currentSchemaRS.next();
            if (hasNext) {
                currentSchema = currentSchemaRS.getString("PARSING_SCHEMA");
                schemaPattern = currentSchemaRS.getString("PATTERN");
                ordsVersion = Version.INSTANCE.getVersion();
            }
        } catch (SQLException e) {
            throw new InternalServerException(e);
        } finally {
            // Runs both on success and when the SQLException is rethrown, so the statement and
            // result set are released either way.
            Closeables.close(currentSchemaStmt,currentSchemaRS);
        }


        //get db version
        int DBMajorVersion; int DBMinorVersion;
        Boolean isCdb;
        
        try{
            DBMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
            DBMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
            // isCDB issues up to two further queries on the same connection; its SQLException also
            // becomes an InternalServerException.
            isCdb = isCDB(conn);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }

        String payload = generateJSONResponse(currentUser, currentSchema, schemaPattern, ordsVersion, 
                                        DBMajorVersion, DBMinorVersion, isCdb);


        try {
            resp.setContentType(ContentTypes.JSON.toString());
            resp.getWriter().print(payload);
            // flushBuffer commits the response, so the status and headers, including the JSON
            // content type, are fixed from here on.
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
        
    }

    
    // Reports true only when the instance version's leading number is 12 or more and the session's
    // container name is exactly CDB$ROOT. For example, a version of 19.3.0.0.0 splits on dots to
    // 19, so the container query runs; 11.2.0.4.0 gives 11 and false is returned without it. No
    // row or a null version leaves the major version at 0, which also yields false.
    private Boolean isCDB(Connection conn) throws SQLException{
        Boolean result=false;
        PreparedStatement stmt=null;
        ResultSet rs=null;
        Integer dbMajorVersion=0;
        try {
            stmt=conn.prepareStatement("select version from v$instance");
            rs=stmt.executeQuery();
            if(rs.next()){
                String rawVersion=rs.getString(1);
                if(rawVersion!=null){
                    String[] tokens=rawVersion.split("\\.");
                    dbMajorVersion=Integer.parseInt(tokens[0]);
                }
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            Closeables.close(stmt, rs);
        }
        if(dbMajorVersion >= 12){
            //12c or greater. Possibility for CDB
            try {
                stmt=conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME FROM DUAL");
                rs=stmt.executeQuery();
                if(rs.next()){
                    String container=rs.getString(1);
                    // Comparing from the literal keeps a null container name from throwing; it
                    // simply leaves the result false.
                    if("CDB$ROOT".equals(container)){
                        result=true;
                    }
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                Closeables.close(stmt, rs);
            }

        }
        return result;
    }



    private String generateJSONResponse(
        String currentUser, String schema, String pattern, String ordsVersion, 
        int majorVersion, int minorVersion, Boolean isCDB){
        
        JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        json.p(USER, currentUser);
        json.p(SCHEMA, schema);
        json.p(PATTERN, pattern);
        json.p(ORDS_VERSION, ordsVersion);
        json.p(DB_MAJOR_VERSION, majorVersion);
        json.p(DB_MINOR_VERSION, minorVersion);
        json.p(DB_IS_CDB, isCDB);
        StringWriter text = new StringWriter();
        JSONBuilder.render( new JSONFormatter(text), json.options(), json.build());
        return text.toString();
    }
}
