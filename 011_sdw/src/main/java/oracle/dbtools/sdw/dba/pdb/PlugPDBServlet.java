/*
 * Handles an admin-only POST on plug_pdb that builds a PDB unplug script from the request's JSON
 * properties and either returns it or runs it. doPost accepts only a JSON content type.
 * createRestSQLDefinition wraps the PDB name, the XML file name, the TDE export flag, the keystore
 * path, the password and the secret in validator types. It passes them to
 * PDBScriptGenerator.getUnplugPDBScript and puts the result into a REST SQL JSON document with no
 * binds. With getScript true, that document is written back as application/sql. Otherwise
 * executeUnplugPDB posts it as the body of a rebuilt request to JSONRecognizer and SQLExecutor.
 * One bequeath SQLDependencies per request provides the connection for generating and running the
 * script.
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
import oracle.dbtools.sdw.dba.pdb.utils.Filename;
import oracle.dbtools.sdw.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.sdw.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet serves requests to unplug a PDB.
 * REST service is /_sdwservices/plug_pdb with a POST body.
 * 
 */
@Provides
@Dispatches(@PathTemplate(value="/_sdwservices/plug_pdb", methods="POST", requiresPrivilege="oracle.dbtools.sdw.admin"))
@Priority(5)
public class PlugPDBServlet extends HttpServlet {

    /**
     * Supplies the string map of request properties that all six script inputs are read from.
     */
    private final JSONRequestParameters jsonParams;
    /**
     * Used only as the template for the per-request bequeath dependencies created in doPost.
     */
    private final BequeathSQLDependencies sqlDeps;
    /**
     * Rebuilds the incoming request with the generated document as its body.
     */
    private final HttpRequests requests;
    /**
     * Keys looked up in the extracted request map; an absent key yields null, which is passed on
     * to the validator or to Boolean.valueOf.
     */
    private static final String PDB_NAME_BIND="pdbName"; //$NON-NLS-1$
    private static final String XML_FILENAME="xmlFileName"; //$NON-NLS-1$
    /**
     * Parsed with Boolean.valueOf, so an absent or non-"true" value turns TDE export off.
     */
    private static final String TDE_EXPORT="tdeExport"; //$NON-NLS-1$
    private static final String TDE_KEYSTORE_PATH="tdeKeystorePath"; //$NON-NLS-1$
    private static final String TDE_SECRET="tdeSecret"; //$NON-NLS-1$
    private static final String TDE_PASS="tdePassword"; //$NON-NLS-1$
    /**
     * Only a case-insensitive "true" returns the script instead of executing it.
     */
    private static final String GET_SCRIPT="getScript"; //$NON-NLS-1$
    /**
     * Content type of the script-only reply.
     */
    private static final String SQL_CTYPE="application/sql";
    
    @Inject
    PlugPDBServlet(final JSONRequestParameters jsonParams,
                      final BequeathSQLDependencies sqlDeps,
                      final HttpRequests requests) {
        this.jsonParams = jsonParams;
        this.sqlDeps = sqlDeps;
        this.requests = requests;
    }
    
    private static final long serialVersionUID = -6629412581243666927L;
        
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	    // One per request, since the servlet instance may serve concurrent requests. The script
	    // generator, the recognizer and the executor all use its connection.
	    SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
	    try {
        Map<String,String> plainProperties = null;
	    // startsWith lets a charset parameter follow the JSON media type; a missing header falls
	    // through to the unsupported-media-type error.
	    if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
	        plainProperties = jsonParams.extractParameters(req);
	        String statement = "";
                    try {
                        // Only SQLException is wrapped here; errors the validators raise on bad
                        // input propagate unchanged.
                        statement = createRestSQLDefinition(plainProperties, mutatedSqlDeps);
                    } catch (SQLException e) {
                        throw new InternalServerException(e);
                    }
                    
                    // Boolean.valueOf(null) is false, so a request without getScript executes the
                    // unplug.
                    Boolean getScript = Boolean.valueOf(plainProperties.get(GET_SCRIPT));
                    if (getScript) {
                        // Headers are set before getOutputStream is taken so they apply to the
                        // reply.
                        resp.setContentType(SQL_CTYPE);
                        resp.setCharacterEncoding("UTF-8");
                        ServletOutputStream os = resp.getOutputStream();
                        os.print(statement);
                        os.flush();
                    } else
                        executeUnplugPDB(req, resp, statement, mutatedSqlDeps);
	    } else {
	        throw new UnsupportedMediaTypeException();
	    }
	    } finally {
	    	// The bequeath connection is closed on every path, also when no script runs.
	    	Closeables.close(mutatedSqlDeps.conn);
	    }
	} // doPost
	
	/**
	 * Turns the generated document into the body of a copy of the request, so the standard REST
	 * SQL path can recognise and run it. Results are written to the original response.
	 */
	private void executeUnplugPDB(HttpServletRequest req, HttpServletResponse resp, String statements, SQLDependencies mutatedSqlDeps) throws IOException {
	        
        final HttpServletRequestBuilder builder = requests.modify(req);
        // The string becomes the new request body; the original request body is not read again on
        // this path.
        builder.body(StreamCopy.toInputStream(statements));
        final HttpServletRequest mutatedRequest = builder.build();
	        
        // recognize rest sql          
        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
        
        try{
        // get the script
        Script script = recognizer.getScript();
        // get the reply handler
        resp.setContentType(ContentTypes.JSON.mediaType());
        // Writes execution results as JSON into resp, whose content type was just set.
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
        // Uses the same dependencies as the recognizer and the generator, so everything runs on
        // one bequeath connection.
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to unplug a pdb");
        // execute the script
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Unplug PDB statement executed");
        }finally {
            // Close out the connection associated with this request
            Closeables.close(mutatedSqlDeps.conn);
        }
	} // executeUnplugPDB
	 
	/**
	 * Collects the six inputs, generates the unplug script on the request's connection, and
	 * returns {"statementText":"<script>","binds":[]}. All six values are wrapped and passed, even
	 * when tdeExport is false.
	 */
	private String createRestSQLDefinition(final Map<String,String> plainProperties, final SQLDependencies mutatedSqlDeps) throws IOException, SQLException {
	    
	    PDBNameValidator pdbName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
	    // The file name and the keystore path are both wrapped in Filename before they reach the
	    // generator.
	    Filename xmlFilename = new Filename(plainProperties.get(XML_FILENAME));
	    boolean tdeExport = Boolean.valueOf(plainProperties.get(TDE_EXPORT));
	    // The TDE password and the secret are both wrapped in PasswordValidator before they reach
	    // the generator.
	    PasswordValidator tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
	    Filename tdeKeystorePath = new Filename(plainProperties.get(TDE_KEYSTORE_PATH));
        PasswordValidator tdeSecret = new PasswordValidator(plainProperties.get(TDE_SECRET));
	    
	    // Bound to the request's connection, which executeUnplugPDB later uses to run the script.
	    PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn);

	    String stmt = generator.getUnplugPDBScript(pdbName, xmlFilename, tdeExport, tdePassword, tdeKeystorePath, tdeSecret);
	        
	    JSONStreams jsonStreams = new JSONStreamsProvider();
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
	    
	    jsonWriter.startObject();
	    jsonWriter.propertyName("statementText");
	    jsonWriter.value(stmt);
	    jsonWriter.propertyName("binds");
	    // Left empty because the generated script text already holds every value; nothing is bound
	    // at run time.
	    jsonWriter.startArray();
	    // Not binding anything here ...
	    jsonWriter.endArray();
	    jsonWriter.endObject();
	    // Need to make sure that the stream was completely flushed.  
	    jsonWriter.flush();

	    // Decoded with the platform default charset, as ByteArrayOutputStream.toString does.
	    return bos.toString();
	}
	
    /**
     * Appends one bind object with name, value and data_type properties to an open JSON array.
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
    
} // PlugPDBServlet
