/*
 * Handles an admin-only POST that creates a pluggable database from a JSON request. Parameters are
 * flattened into a string map, wrapped in validator types and passed to PDBScriptGenerator over a
 * per-request bequeath connection. The resulting script is wrapped in a JSON definition with
 * statementText and an empty binds array. With getScript true, that definition is the response.
 * Otherwise data-file directories may be created first, and the definition runs through
 * JSONRecognizer and SQLExecutor with results streamed back as JSON.
 */
package oracle.dbtools.sdw.dba.pdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.ContentTypes;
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
import oracle.dbtools.sdw.dba.pdb.utils.SchemaNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.StorageSize;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet implementation class CreatePDBServlet
 */
@SuppressWarnings("deprecation")
@Dispatches(@PathTemplate(value = "/_sdwservices/create_pdb", methods = "POST", requiresPrivilege = "oracle.dbtools.sdw.admin"))	
@Provides
@Priority(5)
public class CreatePDBServlet extends HttpServlet {

	/**
	 * Turns the JSON body into the flat map read by doPost, createDirectories and
	 * createRestSQLDefinition.
	 */
	private final JSONRequestParameters jsonParams;
	private final BequeathSQLDependencies sqlDeps;
	private final HttpRequests requests;

	/**
	 * Exact keys expected in the request JSON; the admin name and password go to their validators
	 * without any presence check in this class.
	 */
	private static final String PDB_NAME_BIND = "pdbName";
	private static final String ADMIN_USERNAME = "adminName";
	private static final String ADMIN_PASSWORD = "adminPwd";
	private static final String FILENAME_CONVERSION = "fileNameConversions";
	private static final String UNLIMITED_STORAGE = "unlimitedStorage";
	private static final String REUSE_TEMP_FILE = "reuseTempFile";
	private static final String TOTAL_SIZE = "totalSize";
	private static final String TEMP_SIZE = "tempSize";
	private static final String TDE_PASS = "tdePassword";
	private static final String GET_SCRIPT = "getScript";
	/**
	 * Its value decides whether the file-name conversion string is treated as directory names to
	 * create before execution.
	 */
	private static final String NAME_OR_EXPRESSION = "namesOrExpressions";

	private static final String SQL_CTYPE = "application/sql";
	
	private static final long serialVersionUID = -2463472207768823180L;

	/**
	 * Built by injection; no per-request state is kept in fields.
	 */
	@Inject
	CreatePDBServlet(JSONRequestParameters jsonParams,BequeathSQLDependencies sqlDeps, HttpRequests requests) {
		this.jsonParams=jsonParams;
		this.sqlDeps=sqlDeps;
		this.requests=requests;
	}
	
    /**
     * Script generation runs before the preview check, so a preview needs valid input and uses the
     * connection, while directories are created and SQL runs only when getScript is not true.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // One per request, since the servlet instance may serve concurrent requests. The script
        // generator and the executor both use its connection.
        SQLDependencies mutatedSqlDeps=BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
        try {
        Map<String,String> plainProperties=null;
        if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
        	plainProperties = jsonParams.extractParameters(req);
        	// Generation here declares no SQLException, so its IOException failures propagate
        	// straight out of doPost without wrapping.
        	String statement =createRestSQLDefinition(plainProperties, mutatedSqlDeps);

	        // Only a case-insensitive "true" previews; any other value, or none, executes.
	        if(Boolean.valueOf(plainProperties.get(GET_SCRIPT))){		
				resp.setContentType(SQL_CTYPE);
				resp.setCharacterEncoding("UTF-8");
				ServletOutputStream os = resp.getOutputStream();
			    // The body is the JSON definition text, e.g. {"statementText": ..., "binds": []},
			    // despite the SQL content type.
			    os.print(statement);
			    os.flush();
	            return;
	        }
	        
	    	// Case-sensitive match: "NAMES" creates directories, while "names", null or any other
	    	// value skips the step.
	    	if("NAMES".equals(plainProperties.get(NAME_OR_EXPRESSION))){
	    		createDirectories(plainProperties);		
	    	}

			executePDBCreation(req, resp, statement, mutatedSqlDeps);
		}else { // Anything else throw Exception
        	throw new UnsupportedMediaTypeException();
        }
        
        } finally {
          // The bequeath connection is closed on every path, also when no script runs.
          Closeables.close(mutatedSqlDeps.conn);
        }
	}

	/**
	 * Parses the conversion string again, separately from createRestSQLDefinition; a null
	 * directory array creates nothing, and each entry is trimmed, so " /u01/pdb1 " becomes
	 * "/u01/pdb1".
	 */
	private void createDirectories(Map<String, String> plainProperties) throws IOException {
		final FileNameConversion filenameConversion = new FileNameConversion(plainProperties.get(FILENAME_CONVERSION));
		String dirs[] = filenameConversion.getDirectories();
		if(dirs!=null){
			for(String dir:dirs){
				Directories.createDirectory(dir.trim());
			}
		}
		
	}

	/**
	 * Swaps the request body for the JSON definition so JSONRecognizer reads it as a normal
	 * REST-enabled SQL request; output goes through the original request and response as JSON.
	 */
	private void executePDBCreation(HttpServletRequest req, HttpServletResponse resp, String statements, SQLDependencies mutatedSqlDeps) throws IOException {
		HttpServletRequestBuilder builder= requests.modify(req);
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest=builder.build();
        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
		try {
			final Script script = recognizer.getScript();
			resp.setContentType(ContentTypes.JSON.mediaType());
			final SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
			SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);	            
			mutatedSqlDeps.log.finest("Attempting to start a pdb");
			sqlExecutor.executeScript(script, writer, req, resp);
			mutatedSqlDeps.log.finest("Start pdb statement executed");
		} finally {
			Closeables.close(mutatedSqlDeps.conn);
		}
		
	}

	/**
	 * Required values are wrapped in validators before the generator sees them; the binds array is
	 * written empty, so statementText alone carries what SQLExecutor runs.
	 */
	private String createRestSQLDefinition(Map<String, String> plainProperties, SQLDependencies mutatedSqlDeps) throws IOException {
		final PDBNameValidator pdbName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
		final SchemaNameValidator adminUsername = new SchemaNameValidator(plainProperties.get(ADMIN_USERNAME));
		final PasswordValidator adminPassword = new PasswordValidator(plainProperties.get(ADMIN_PASSWORD));
		final FileNameConversion filenameConversion = new FileNameConversion(plainProperties.get(FILENAME_CONVERSION));
		// A missing key gives null, which Boolean.valueOf turns into false.
		final boolean unlimitedStorage = Boolean.valueOf(plainProperties.get(UNLIMITED_STORAGE));
		final boolean reuseTempFile = Boolean.valueOf(plainProperties.get(REUSE_TEMP_FILE));
		final StorageSize totalSize = new StorageSize(plainProperties.get(TOTAL_SIZE));
		final StorageSize tempSize = new StorageSize(plainProperties.get(TEMP_SIZE));

		PasswordValidator tdePassword = null;
		// The TDE password is optional; an absent or empty value passes null to the generator.
		if(plainProperties.containsKey(TDE_PASS)&&!NullOrEmpty.nullOrEmpty(plainProperties.get(TDE_PASS))){
			tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS));
		}
		
		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn);
		String stmt = generator.getCreatePDBScript(pdbName, adminUsername, adminPassword, filenameConversion, unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword);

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
		// Decoded with the platform default charset.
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
