/*
 * Handles an admin-only POST that clones a pluggable database from a JSON request. The body is
 * flattened into a string map, and each value is wrapped in a validator type. PDBScriptGenerator
 * then builds the clone script over a per-request bequeath connection, and the script is wrapped
 * in a JSON definition holding statementText and an empty binds array. If getScript is true, that
 * definition is the response body. Otherwise an optional sparse-clone directory is created and the
 * definition runs through JSONRecognizer and SQLExecutor, with results streamed back as JSON. The
 * only state kept across requests is the injected helpers and the TDE export folder.
 */
package oracle.dbtools.sdw.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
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
import oracle.dbtools.sdw.dba.pdb.utils.Directories;
import oracle.dbtools.sdw.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.sdw.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.sdw.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.sdw.dba.pdb.utils.Path;
import oracle.dbtools.sdw.dba.pdb.utils.StorageSize;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet implementation class ClonePDBServlet
 */
@SuppressWarnings("deprecation")
@Dispatches(@PathTemplate(value = "/_sdwservices/clone_pdb", methods = "POST", requiresPrivilege = "oracle.dbtools.sdw.admin"))	
@Provides
@Priority(5)
public class ClonePDBServlet extends HttpServlet {

	/**
	 * Turns the JSON request body into the flat key/value map that every later step reads.
	 */
	private final JSONRequestParameters jsonParams;
	private final BequeathSQLDependencies sqlDeps;
	private final HttpRequests requests;
	/**
	 * Resolved once in the constructor from the configuration folder; its absolute path plus a
	 * trailing slash becomes the TDE export path handed to the script generator.
	 */
	private File jettyHome;

	/**
	 * Keys looked up in the extracted parameter map, so clients must send these exact spellings,
	 * including the sparse-clone key as written here.
	 */
	private static final String PDB_NAME_BIND = "pdbName";
	private static final String SOURCE_PDB_NAME_BIND = "sourcePdb";
	private static final String SPARSE_CLONE_PATH = "sparseClonPath";
	private static final String FILENAME_CONVERSION = "fileNameConversions";
	private static final String UNLIMITED_STORAGE = "unlimitedStorage";
	private static final String REUSE_TEMP_FILE = "reuseTempFile";
	private static final String TOTAL_SIZE = "totalSize";
	private static final String TEMP_SIZE = "tempSize";
	private static final String TDE_PASS = "tdePassword";
	/**
	 * When this key is "true", the request only returns the generated definition and nothing is
	 * run or created.
	 */
	private static final String GET_SCRIPT = "getScript";

	private static final String SQL_CTYPE = "application/sql";
    private static final String JETTY_HOME = "standalone/";
	
	private static final long serialVersionUID = -6629414581243777927L;

	/**
	 * Built by injection; conf is the folder bound to the name conf-folder, and its standalone
	 * sub-folder is resolved here once rather than per request.
	 */
	@Inject
	ClonePDBServlet(JSONRequestParameters jsonParams,@Named("conf-folder")  File conf,BequeathSQLDependencies sqlDeps, HttpRequests requests) {
		this.jsonParams=jsonParams;
		this.sqlDeps=sqlDeps;
		this.requests=requests;
	    jettyHome = Files.file(conf,JETTY_HOME);
	}
	
    /**
     * Order matters: parameters are parsed and the script generated before the preview check, so a
     * preview still needs valid input and still uses the database connection, while directory
     * creation and execution happen only after it.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // One per request, since the servlet instance may serve concurrent requests. The script
        // generator and the executor both use its connection.
        SQLDependencies mutatedSqlDeps=BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
        try {
        Map<String,String> plainProperties=null;
        // startsWith admits a type such as application/json; charset=UTF-8; a missing content type
        // or any other type ends in UnsupportedMediaTypeException.
        if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
        	plainProperties = jsonParams.extractParameters(req);
        	String statement ="";
			try {
				statement = createRestSQLDefinition(plainProperties, mutatedSqlDeps);
			} catch (SQLException e) {
				// SQL failures during generation become InternalServerException; validation
				// failures thrown as IOException pass through unchanged.
				throw new InternalServerException(e);
			}
	        // Boolean.valueOf is true only for a case-insensitive "true", so "TRUE" previews while
	        // "yes", "1" or a missing key fall through to execution.
	        if(Boolean.valueOf(plainProperties.get(GET_SCRIPT))){		
				resp.setContentType(SQL_CTYPE);
				resp.setCharacterEncoding("UTF-8");
				ServletOutputStream os = resp.getOutputStream();
			    // Prints the whole definition, e.g. {"statementText": ..., "binds": []}, not bare
			    // SQL.
			    os.print(statement);
			    os.flush();
	            return;
	        }

	    	// The sparse directory is created only on the execution path, after the preview
	    	// return, and only for a non-empty value, trimmed first.
	    	String sparsePath = plainProperties.get(SPARSE_CLONE_PATH);
	        if(!NullOrEmpty.nullOrEmpty(sparsePath)){
				Directories.createDirectory(sparsePath.trim());
	        }

			executeClonePDB(req, resp, statement, mutatedSqlDeps);
		}else { // Anything else throw Exception
        	throw new UnsupportedMediaTypeException();
        }
        
        } finally {
          // The bequeath connection is closed on every path, also when no script runs.
          Closeables.close(mutatedSqlDeps.conn);
        }
	}

	/**
	 * Replaces the request body with the JSON definition so JSONRecognizer parses it like any
	 * other REST-enabled SQL request, while results are written through the original request and
	 * response.
	 */
	private void executeClonePDB(HttpServletRequest req, HttpServletResponse resp, String statements, SQLDependencies mutatedSqlDeps) throws IOException {
		HttpServletRequestBuilder builder= requests.modify(req);
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest=builder.build();
        // Reads the rebuilt request, whose body is the definition rather than the client's JSON.
        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
		try {
			final Script script = recognizer.getScript();
			resp.setContentType(ContentTypes.JSON.mediaType());
			final SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
			SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);	            
			mutatedSqlDeps.log.finest("Attempting to clone a pdb");
			sqlExecutor.executeScript(script, writer, req, resp);
			mutatedSqlDeps.log.finest("Clone PDB statement executed");
		} finally {
			Closeables.close(mutatedSqlDeps.conn);
		}

		
	}

	/**
	 * Each raw value is wrapped in a validator type before reaching the generator; the binds array
	 * stays empty, so statementText alone carries what SQLExecutor runs.
	 */
	private String createRestSQLDefinition(Map<String, String> plainProperties, SQLDependencies mutatedSqlDeps) throws IOException, SQLException {
		// Will throw and exception that will be converted by the servlet into InternalServerException 
		
		final PDBNameValidator pdbName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
		final PDBNameValidator sourcePDB = new PDBNameValidator(plainProperties.get(SOURCE_PDB_NAME_BIND));
		final FileNameConversion filenameConversion = new FileNameConversion(plainProperties.get(FILENAME_CONVERSION));
		// A missing key gives null, which Boolean.valueOf turns into false.
		final boolean unlimitedStorage = Boolean.valueOf(plainProperties.get(UNLIMITED_STORAGE));
		final boolean reuseTempFile = Boolean.valueOf(plainProperties.get(REUSE_TEMP_FILE));
		final StorageSize totalSize = new StorageSize(plainProperties.get(TOTAL_SIZE));
		final StorageSize tempSize = new StorageSize(plainProperties.get(TEMP_SIZE));
		PasswordValidator tdePassword = null;
		Path sparseClonePath = null;
		// The TDE password and sparse path are optional: absent or empty values leave them null
		// for the generator.
		if(plainProperties.containsKey(TDE_PASS)&&!NullOrEmpty.nullOrEmpty(plainProperties.get(TDE_PASS))){
			tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
		}
		if(plainProperties.containsKey(SPARSE_CLONE_PATH)&&!NullOrEmpty.nullOrEmpty(plainProperties.get(SPARSE_CLONE_PATH))){
			sparseClonePath = new Path(plainProperties.get(SPARSE_CLONE_PATH));
		}
		
		// For example, if the standalone folder resolves to /opt/conf/standalone, the export path
		// passed on is /opt/conf/standalone/.
		String tdeExport = jettyHome.getAbsolutePath() + "/";
		Path tdeExportPath = new Path(tdeExport);

		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn);
		String stmt = generator.getClonePDBScript(pdbName, sourcePDB, sparseClonePath, filenameConversion, unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword, tdeExportPath);

		JSONStreams jsonStreams = new JSONStreamsProvider();
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
		
		jsonWriter.startObject();
		jsonWriter.propertyName("statementText");
		jsonWriter.value(stmt);
		jsonWriter.propertyName("binds");
		jsonWriter.startArray();
		jsonWriter.endArray();
		jsonWriter.endObject();
		jsonWriter.flush();
		// toString decodes the buffered bytes with the platform default charset.
		return bos.toString();
	}

	private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
		jsonWriter.startObject();
		jsonWriter.property("name", bindName);
		jsonWriter.property("value", bindValue);
		jsonWriter.property("data_type", bindType);
		jsonWriter.endObject();	
	}
    	
}
