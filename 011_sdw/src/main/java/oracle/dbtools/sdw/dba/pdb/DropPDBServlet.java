/*
 * Handles an admin-only POST that drops a pluggable database named in a JSON request. The PDB name
 * is validated and the action key is mapped onto a DatafileAction constant. PDBScriptGenerator
 * then builds the drop script over a per-request bequeath connection, and the script is wrapped in
 * a JSON definition with statementText and an empty binds array. With getScript true, that
 * definition is returned; otherwise it runs through JSONRecognizer and SQLExecutor, and the
 * results stream back as JSON.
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
import oracle.dbtools.sdw.dba.pdb.utils.DatafileAction;
import oracle.dbtools.sdw.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/**
 * Servlet implementation class DropPDBServlet
 */
@SuppressWarnings("deprecation")
@Dispatches(@PathTemplate(value = "/_sdwservices/drop_pdb", methods = "POST", requiresPrivilege = "oracle.dbtools.sdw.admin"))		
@Provides
@Priority(5)
public class DropPDBServlet extends HttpServlet {


	/**
	 * Flattens the JSON body into the map read for the PDB name, the action and the preview flag.
	 */
	private final JSONRequestParameters jsonParams;
	private final BequeathSQLDependencies sqlDeps;
	private final HttpRequests requests;

	private static final String PDB_NAME_BIND = "pdbName";
	/**
	 * Its value must match a DatafileAction constant name exactly, case included.
	 */
	private static final String ACTION_BIND = "action";
	private static final String GET_SCRIPT = "getScript";

	private static final String SQL_CTYPE = "application/sql";
	
	private static final long serialVersionUID = -1819414581243777927L;

	/**
	 * Built by injection; no per-request state is kept in fields.
	 */
	@Inject
	DropPDBServlet(JSONRequestParameters jsonParams,BequeathSQLDependencies sqlDeps, HttpRequests requests) {
		this.jsonParams=jsonParams;
		this.sqlDeps=sqlDeps;
		this.requests=requests;
	}
	
    /**
     * The drop script is generated before the preview check, so a preview still needs a valid name
     * and action and still uses the connection; only the execution path runs SQL.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // One per request, since the servlet instance may serve concurrent requests. The script
        // generator and the executor both use its connection.
        SQLDependencies mutatedSqlDeps=BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
        try {
        Map<String,String> plainProperties=null;
        if(req.getContentType() != null && req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
        	plainProperties = jsonParams.extractParameters(req);
        	String statement="";
			try {
				statement = createRestSQLDefinition(plainProperties, mutatedSqlDeps);
			} catch (SQLException e) {
				// SQL failures during generation become InternalServerException, while an unusable
				// action surfaces as BadRequestException from generation.
				throw new InternalServerException(e);
			}
	        // Only a case-insensitive "true" previews; "yes", "1" or a missing key run the drop.
	        if(Boolean.valueOf(plainProperties.get(GET_SCRIPT))){		
				resp.setContentType(SQL_CTYPE);
				resp.setCharacterEncoding("UTF-8");
				ServletOutputStream os = resp.getOutputStream();
			    // Prints the JSON definition text, e.g. {"statementText": ..., "binds": []}, not
			    // bare SQL.
			    os.print(statement);
			    os.flush();
	            return;
	        }

			// No filesystem work precedes the drop, unlike the create and clone paths.
			executeDropPDB(req, resp, statement, mutatedSqlDeps);
			
		}else { // Anything else throw Exception
        	throw new UnsupportedMediaTypeException();
        }
        
        } finally {
          // The bequeath connection is closed on every path, also when no script runs.
          Closeables.close(mutatedSqlDeps.conn);
        }
	}


	/**
	 * Replaces the request body with the definition so JSONRecognizer parses it as a REST-enabled
	 * SQL request; results are written through the original request and response as JSON.
	 */
	private void executeDropPDB(HttpServletRequest req, HttpServletResponse resp, String statements, SQLDependencies mutatedSqlDeps) throws IOException {
		HttpServletRequestBuilder builder= requests.modify(req);
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest=builder.build();
        JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
		try {
			final Script script = recognizer.getScript();
			resp.setContentType(ContentTypes.JSON.mediaType());
			final SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, false, false, false, false);
			SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);	            
			mutatedSqlDeps.log.finest("Attempting to drop a pdb");
			sqlExecutor.executeScript(script, writer, req, resp);
			mutatedSqlDeps.log.finest("Drop PDB statement executed");
		} finally {
			Closeables.close(mutatedSqlDeps.conn);
		}
		
	}

	/**
	 * The binds array is written empty, so statementText alone carries what SQLExecutor runs.
	 */
	private String createRestSQLDefinition(Map<String, String> plainProperties, SQLDependencies mutatedSqlDeps) throws IOException, SQLException {
		final PDBNameValidator pdbName = new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
		// Enum valueOf needs the exact constant name. A missing or unknown action is a bad request,
		// refused before the generator gets the connection.
		final DatafileAction action;
		try {
			action =DatafileAction.valueOf(plainProperties.get(ACTION_BIND));
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new BadRequestException();
		}
	
		// Reached only with a validated name and a known action.
		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn);
		String stmt = generator.getDropPDBScript(pdbName,action);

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
