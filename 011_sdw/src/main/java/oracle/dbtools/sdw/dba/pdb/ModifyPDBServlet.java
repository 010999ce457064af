/*
 * Handles an admin-only POST that changes a PDB's state, either returning the generated script or
 * running it. doPost accepts only a JSON content type and reads the request's properties into a
 * string map. createRestSQLDefinition then asks PDBScriptGenerator for a state-change script built
 * from the validated PDB name, action and modify option, and wraps it in a REST SQL JSON document
 * with an empty binds array. If getScript is true, that document is written back as
 * application/sql. Otherwise executeModifyPDB posts it to JSONRecognizer and SQLExecutor. One
 * bequeath SQLDependencies per request supplies the connection for both generating and executing
 * the script.
 */
package oracle.dbtools.sdw.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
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
import oracle.dbtools.sdw.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBState;
import oracle.dbtools.sdw.dba.pdb.utils.PDBStateOption;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet serves requests to change the state of a PDB.
 * REST service is /_sdwservices/modify_pdb with a POST body of
 * {
 *   pdbName: ..., action: ..., modifyOption: ..., getScript: ...
 * }
 * 
 */
@Provides
@Dispatches(@PathTemplate(value="/_sdwservices/modify_pdb", methods="POST", requiresPrivilege="oracle.dbtools.sdw.admin"))
@Priority(5)
public class ModifyPDBServlet extends HttpServlet {

    /**
     * Turns the JSON request body into the string map that createRestSQLDefinition reads its
     * inputs from.
     */
    private final JSONRequestParameters jsonParams;
    /**
     * Used only as the template passed to getBequeathDependencies; each request gets its own
     * derived dependencies and connection.
     */
    private final BequeathSQLDependencies sqlDeps;
    /**
     * Builds a copy of the incoming request whose body is replaced by the generated REST SQL
     * document.
     */
    private final HttpRequests requests;
    /**
     * Keys looked up in the extracted request map, not SQL bind names; nothing in this class binds
     * a value under them.
     */
    private static final String PDB_NAME_BIND="pdbName"; //$NON-NLS-1$
    private static final String ACTION="action"; //$NON-NLS-1$
    private static final String OPTION="modifyOption"; //$NON-NLS-1$
    /**
     * Parsed with Boolean.valueOf, so only a case-insensitive "true" selects script output; a
     * missing key or any other text means execute.
     */
    private static final String GET_SCRIPT="getScript"; //$NON-NLS-1$
    /**
     * Content type of the script-only reply.
     */
    private static final String SQL_CTYPE="application/sql";
    
    @Inject
    ModifyPDBServlet(final JSONRequestParameters jsonParams,
                      final BequeathSQLDependencies sqlDeps,
                      final HttpRequests requests) {
        this.jsonParams = jsonParams;
        this.sqlDeps = sqlDeps;
        this.requests = requests;
    }
    
    private static final long serialVersionUID = -6329335681243656217L;
        
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    // One per request, since the servlet instance may serve concurrent requests. The script
	    // generator, the recognizer and the executor all use its connection.
	    SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
	    try {
        Map<String,String> plainProperties = null;
	    // startsWith rather than equals lets parameters follow the media type, e.g.
	    // "application/json; charset=UTF-8" is accepted; a null content type goes to the
	    // unsupported-media-type error.
	    if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
	        plainProperties = jsonParams.extractParameters(req);
	        String statement = "";
                    try {
                        // BadRequestException from invalid input passes straight through; only
                        // database errors raised while generating the script are wrapped below.
                        statement = createRestSQLDefinition(plainProperties, mutatedSqlDeps);
                    } catch (SQLException e) {
                        throw new InternalServerException(e);
                    }
                    
                    // The same statement string serves both branches, so the script-only reply and
                    // the executed request carry the identical generated document.
                    Boolean getScript = Boolean.valueOf(plainProperties.get(GET_SCRIPT));
                    if (getScript) {
                        // Content type and encoding are set before getOutputStream so they reach
                        // the response headers.
                        resp.setContentType(SQL_CTYPE);
                        resp.setCharacterEncoding("UTF-8");
                        ServletOutputStream os = resp.getOutputStream();
                        os.print(statement);
                        os.flush();
                    } else
                        executeModifyPDB(req, resp, statement, mutatedSqlDeps);
	    } else {
	        // Also reached when the Content-Type header is absent.
	        throw new UnsupportedMediaTypeException();
	    }
	    } finally {
	    	// The bequeath connection is closed on every path, also when no script runs.
	    	Closeables.close(mutatedSqlDeps.conn);
	    }
	} // doPost
	
	/**
	 * Makes the generated document look like a client-posted REST SQL request, so the standard
	 * recognizer and executor can run it. The original req and resp are still what the writer and
	 * executor see.
	 */
	private void executeModifyPDB(HttpServletRequest req, HttpServletResponse resp, String statements, SQLDependencies mutatedSqlDeps) throws IOException {
	        
        // Only the body is replaced; other parts of the original request are left to
        // requests.modify.
        final HttpServletRequestBuilder builder = requests.modify(req);
        builder.body(StreamCopy.toInputStream(statements));
        final HttpServletRequest mutatedRequest = builder.build();
	        
        // recognize rest sql          
        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
        
        try {
            // get the script
            Script script = recognizer.getScript();
            // get the reply handler
            resp.setContentType(ContentTypes.JSON.mediaType());
            SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
            // Shares mutatedSqlDeps with the recognizer, so the script runs on the same bequeath
            // connection that generated it.
            SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
            mutatedSqlDeps.log.finest("Attempting to modify a pdb");
            // execute the script
            sqlExecutor.executeScript(script, writer, req, resp);
            mutatedSqlDeps.log.finest("Modify PDB statement executed");  
        } finally {
            // Close out the connection associated with this request
            Closeables.close(mutatedSqlDeps.conn);
        }
	} // executeModifyPDB
	 
	/**
	 * Validates the inputs, generates the script on the request's connection, and returns it as a
	 * JSON document. For a generated script S the result is {"statementText":"S","binds":[]}.
	 */
	private String createRestSQLDefinition(final Map<String,String> plainProperties, final SQLDependencies mutatedSqlDeps) throws IOException, SQLException {
	    
	    PDBNameValidator pdbName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
	    PDBState targetState;
	    PDBStateOption option;
	    // A missing or unknown action or option is a bad request.
	    try {
	        // Enum.valueOf needs the exact constant name, case included. A null value throws
	        // NullPointerException rather than IllegalArgumentException, which is why both are
	        // caught.
	        targetState = PDBState.valueOf(plainProperties.get(ACTION));
	        option = PDBStateOption.valueOf(plainProperties.get(OPTION));
	    } catch (IllegalArgumentException | NullPointerException e) {
	        throw new BadRequestException();
	    }
	    
	    // Generated on the same connection that will later execute the script, so both steps see
	    // the same database session.
	    PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn);

	    String stmt = generator.getChangePDBStateScript(pdbName, targetState, option);
	        
	    JSONStreams jsonStreams = new JSONStreamsProvider();
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    // Written to memory because the result is needed as a String, both for the script reply
	    // and as the new request body.
	    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
	    
	    jsonWriter.startObject();
	    jsonWriter.propertyName("statementText");
	    jsonWriter.value(stmt);
	    // The binds array must still be written, empty, so the document has the same shape as one
	    // that carries binds.
	    jsonWriter.propertyName("binds");
	    jsonWriter.startArray();
	    // Not binding anything here ...
	    jsonWriter.endArray();
	    jsonWriter.endObject();
	    // Need to make sure that the stream was completely flushed.  
	    jsonWriter.flush();

	    // ByteArrayOutputStream.toString decodes with the platform default charset.
	    return bos.toString();
	}
	
    /**
     * Writes one bind entry as {"name":…,"value":…,"data_type":…} into the array the caller has
     * already opened.
     */
    private void addBind(final JSONWriter jsonWriter,
                         final String bindName,
                         final String bindValue,
                         final String bindType) {
        jsonWriter.startObject();
        jsonWriter.property("name", bindName);
        jsonWriter.property("value", bindValue);
        jsonWriter.property("data_type", bindType);
        jsonWriter.endObject();
    }	
} // ModifyPDBServlet
