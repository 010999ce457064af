/*
 * Closes one pluggable database named in a JSON POST body. The request must have a JSON content
 * type. Its pdb_name parameter goes through PDBNameValidator and becomes a bind in a JSON document
 * that holds a fixed PL/SQL block. That document replaces the request body, is parsed into a
 * Script and runs on a per-request bequeath connection, with results written back as JSON. A
 * finally block closes the connection on every path, including rejected requests.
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
 * 
 * Closes a pluggable database over a bequeath connection.
 *
 * 
 */
@Dispatches(@PathTemplate(value = "/_sdwservices/stop_pdb", methods = "POST",
    requiresPrivilege = "oracle.dbtools.sdw.admin"))
@Provides
@Priority(5)
public class StopPDBServlet extends HttpServlet {

  private final JSONRequestParameters jsonParams;
  /**
   * Template only: doPost derives a separate per-request set of dependencies from it and runs no
   * SQL on this object directly.
   */
  private final BequeathSQLDependencies sqlDeps;
  private final HttpRequests requests;
  /**
   * Used both as the request parameter key and as the :pdb_name placeholder in the block, so the
   * two must stay identical.
   */
  private static final String PDB_NAME_BIND = "pdb_name";
  /**
   * The name reaches SQL only as a bind value. DBMS_ASSERT.ENQUOTE_NAME quotes it as an identifier
   * before EXECUTE IMMEDIATE, since DDL cannot take a bind. p_stmt holds 100 characters and the
   * fixed text takes 25 + 16 = 41, so a quoted name longer than 59 characters makes the block fail
   * at run time.
   */
  private static final String STOP_PDB_STATEMENT = "set feedback off;\n"
      + "declare\n" + " p_pdb_name varchar2(100) := ''; \n"
      + "p_stmt varchar(100) := ''; \n" + " begin \n"
      + "p_pdb_name := :" + PDB_NAME_BIND + "; \n"
      + "p_stmt := 'ALTER PLUGGABLE DATABASE ' || DBMS_ASSERT.ENQUOTE_NAME (p_pdb_name) || ' CLOSE IMMEDIATE'; \n"
      + "execute immediate p_stmt; \n" + "end;\n";


  /**
   * {@code serialVersionUID} for serialization.
   */
  private static final long serialVersionUID = -2263474205768711279L;

  @Inject
  StopPDBServlet(JSONRequestParameters jsonParams,
      BequeathSQLDependencies sqlDeps, HttpRequests requests) {
    this.jsonParams = jsonParams;
    this.sqlDeps = sqlDeps;
    this.requests = requests;
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // One per request, since the servlet instance may serve concurrent requests. The connection it
    // carries is closed when the request ends.
    SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
    try {
    Map<String, String> plainProperties = null;
    String statement = null;
    // startsWith lets parameters follow the media type, so "application/json; charset=UTF-8" is
    // accepted, while a missing header is rejected.
    if (req.getContentType() == null
        || !req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
      throw new UnsupportedMediaTypeException();
    }
    plainProperties = jsonParams.extractParameters(req);

    statement = "";

    // Without pdb_name the request gets BadRequestException and no SQL runs; the outer finally
    // still closes the connection.
    if (plainProperties.containsKey(PDB_NAME_BIND)) {
      PDBNameValidator validatedPDBName =
          new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
      // The validator's toString() text, not the raw parameter, is what goes into the bind.
      statement = createRestSQLDefinition(validatedPDBName.toString());
      // The JSON definition becomes the body of a rebuilt request so that JSONRecognizer can read
      // it through that request's reader.
      HttpServletRequestBuilder builder = requests.modify(req);
      builder.body(StreamCopy.toInputStream(statement));
      HttpServletRequest mutatedRequest = builder.build();
      JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(),
          mutatedSqlDeps, mutatedRequest);
      try {
        Script script = recognizer.getScript();
        resp.setContentType(ContentTypes.JSON.mediaType());
        SQLResponseWriter writer = new JSONSQLWriter(req, resp,
            mutatedSqlDeps, false, false, false, false);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);

        mutatedSqlDeps.log.finest("Attempting to stop a pdb");
        // Runs the parsed block on the per-request connection and streams the outcome through the
        // JSON writer into resp.
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Stop pdb statement executed");
      } finally {
        Closeables.close(mutatedSqlDeps.conn);
      }
    } else {
      throw new BadRequestException();
    }
    } finally {
      // The bequeath connection is closed on every path, also when no script runs.
      Closeables.close(mutatedSqlDeps.conn);
    }
  }



  /**
   * Create the RestSQL statement
   * 
   * @param pdbName
   * 
   * @throws IOException
   */
  private String createRestSQLDefinition(String pdbName) throws IOException {
    JSONStreams jsonStreams = new JSONStreamsProvider();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);

    // Builds {"statementText": block, "binds": [{"name": "pdb_name", "value": name, "data_type":
    // "VARCHAR2"}]}, the shape JSONRecognizer parses in doPost.
    jsonWriter.startObject();

    jsonWriter.propertyName("statementText");
    jsonWriter.value(STOP_PDB_STATEMENT);

    jsonWriter.propertyName("binds");
    jsonWriter.startArray();
    // Add array objects
    addBind(jsonWriter, PDB_NAME_BIND, pdbName, "VARCHAR2");

    jsonWriter.endArray();

    jsonWriter.endObject();

    // Flushing before reading bos ensures buffered writer output is in the returned string.
    jsonWriter.flush();
    return bos.toString();
  }


  /**
   * add binds to json
   * 
   * @param jsonWriter
   * @param bindName
   * @param bindValue
   * @param bindType
   */
  private void addBind(JSONWriter jsonWriter, String bindName,
      String bindValue, String bindType) {
    // Writes a single bind object, so the caller must already have opened the binds array.
    jsonWriter.startObject();
    jsonWriter.property("name", bindName);
    jsonWriter.property("value", bindValue);
    jsonWriter.property("data_type", bindType);
    jsonWriter.endObject();

  }


}
