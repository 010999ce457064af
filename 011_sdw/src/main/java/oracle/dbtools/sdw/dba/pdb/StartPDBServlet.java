/*
 * Handles an admin-only POST that opens a PDB read-write. doPost requires a JSON content type and
 * a pdb_name property, and validates the name with PDBNameValidator. The fixed PL/SQL block in
 * START_PDB_STATEMENT is wrapped by createRestSQLDefinition into a REST SQL document that carries
 * the validated name as a single VARCHAR2 bind. That document replaces the body of a copied
 * request, JSONRecognizer turns it into a Script, and SQLExecutor runs it, writing results as
 * JSON. There is no script-only mode: every valid request executes.
 */
package oracle.dbtools.sdw.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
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
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet serves requests for Start PDB.
 * REST service is /_sdwservices/start_pdb with a POST body of
 * {
 *   pdb_name: 'PDEV2'
 * }
 * 
 */
@Provides
@Dispatches(@PathTemplate(value="/_sdwservices/start_pdb", methods="POST", requiresPrivilege="oracle.dbtools.sdw.admin"))
@Priority(5)
public class StartPDBServlet extends HttpServlet {

    /**
     * Extracts the JSON request body into the string map that pdb_name is read from.
     */
    private final JSONRequestParameters jsonParams;
    /**
     * Used only as the template for the per-request bequeath dependencies.
     */
    private final BequeathSQLDependencies sqlDeps;
    /**
     * Builds the copied request carrying the generated REST SQL body.
     */
    private final HttpRequests requests;
    /**
     * Used both as the request property key and as the bind placeholder name :pdb_name in
     * START_PDB_STATEMENT, so the two always match.
     */
    private static final String PDB_NAME_BIND="pdb_name"; //$NON-NLS-1$
    
    @Inject
    StartPDBServlet(final JSONRequestParameters jsonParams,
                      final BequeathSQLDependencies sqlDeps,
                      final HttpRequests requests) {
        this.jsonParams = jsonParams;
        this.sqlDeps = sqlDeps;
        this.requests = requests;
    }
    
    private static final long serialVersionUID = -2263474205768723279L;
        
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    // One per request, since the servlet instance may serve concurrent requests. The recognizer
	    // and the executor share it, and its connection is closed at the end of the request.
	    SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
	    try {
        Map<String,String> plainProperties = null;
	    // startsWith accepts e.g. "application/json; charset=UTF-8"; a missing content type raises
	    // the unsupported-media-type error.
	    if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
	        plainProperties = jsonParams.extractParameters(req);
	        String statement = "";
            // Only the key's presence is checked here; an absent key is a bad request before any
            // SQL is built.
            if (plainProperties.containsKey(PDB_NAME_BIND)) {
                PDBNameValidator validatedPDBName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
                // The name reaches the script only as a bind value, never spliced into the
                // statement text here.
                statement = createRestSQLDefinition(validatedPDBName.toString());
            } else {
                throw new BadRequestException();                
            }
	        
	        final HttpServletRequestBuilder builder = requests.modify(req);
	        builder.body(StreamCopy.toInputStream(statement));
	        // The copy's body is the generated document, so the recognizer reads that document,
	        // not what the client posted.
	        final HttpServletRequest mutatedRequest = builder.build();
	        
	        // recognize rest sql          
	        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
	        
            // The inner finally closes the connection right after execution, including when
            // recognition or execution throws.
            try{
	        // get the script
	        Script script = recognizer.getScript();
	        // get the reply handler
	        resp.setContentType(ContentTypes.JSON.mediaType());
	        // Results go to the original response, whose content type is set to JSON just above.
	        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
	        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
	        mutatedSqlDeps.log.finest("Attempting to start a pdb");
	        // execute the script
	        sqlExecutor.executeScript(script, writer, req, resp);
	        mutatedSqlDeps.log.finest("Start pdb statement executed");
            }finally {
                // Close out the connection associated with this request
                Closeables.close(mutatedSqlDeps.conn);
            }
	    } else {
	        throw new UnsupportedMediaTypeException();
	    }
	    } finally {
	    	// The bequeath connection is closed on every path, also when no script runs.
	    	Closeables.close(mutatedSqlDeps.conn);
	    }
	} // doPost
	 
    /**
     * PL/SQL block that takes the name from the :pdb_name bind and quotes it with
     * DBMS_ASSERT.ENQUOTE_NAME before building the ALTER statement. By default ENQUOTE_NAME
     * upper-cases and double-quotes the name, e.g. pdev2 becomes "PDEV2", giving ALTER PLUGGABLE
     * DATABASE "PDEV2" OPEN READ WRITE. The statement is then run with execute immediate.
     */
    private static final String START_PDB_STATEMENT="set feedback off;\n" +//$NON-NLS-1$
        "declare\n" +  //$NON-NLS-1$
        " p_pdb_name varchar2(100) := ''; \n" +  //$NON-NLS-1$
        "p_stmt varchar(100) := ''; \n" + //$NON-NLS-1$
        " begin \n" +
        "p_pdb_name := :"+ PDB_NAME_BIND+"; \n" + //$NON-NLS-1$
        "p_stmt := 'ALTER PLUGGABLE DATABASE ' || DBMS_ASSERT.ENQUOTE_NAME (p_pdb_name) || ' OPEN READ WRITE'; \n" + //$NON-NLS-1$
        "execute immediate p_stmt; \n" + //$NON-NLS-1$
        "end;\n"; //$NON-NLS-1$
	
	/**
	 * Wraps the fixed block and one bind into a REST SQL document. For PDEV2 it yields
	 * {"statementText":"set feedback
	 * off;…","binds":[{"name":"pdb_name","value":"PDEV2","data_type":"VARCHAR2"}]}.
	 */
	private String createRestSQLDefinition(final String pdbName) throws IOException {
	    
	    JSONStreams jsonStreams = new JSONStreamsProvider();
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
	    
	    jsonWriter.startObject();
	    jsonWriter.propertyName("statementText");
	    jsonWriter.value(START_PDB_STATEMENT);
	    jsonWriter.propertyName("binds");
	    jsonWriter.startArray();
	    // Binding the name instead of concatenating it keeps the statement text constant whatever
	    // name is sent.
	    addBind(jsonWriter, PDB_NAME_BIND, pdbName, "VARCHAR2");
	    jsonWriter.endArray();
	    jsonWriter.endObject();
	    // Need to make sure that the stream was completely flushed.  
	    jsonWriter.flush();

	    // Decoded with the platform default charset, as ByteArrayOutputStream.toString does.
	    return bos.toString();
	}
	
    /**
     * Writes one bind object, with name, value and data_type properties, inside the binds array
     * opened by the caller.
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
    
} // StartPDBServlet
