/*
 * Builds a plug PDB script from a JSON POST body. doPost checks the JSON content type and extracts
 * a flat parameter map. createRestSQLDefinition turns each option into a value or validator
 * object, has PDBScriptGenerator produce the script over a per-request bequeath connection, and
 * wraps the text in a JSON definition with no binds. When getScript is true that definition is
 * written out as the response; otherwise executePlugPDB parses and runs it, writing JSON results.
 * A finally block in doPost closes the connection whichever path is taken.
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
import oracle.dbtools.sdw.dba.pdb.utils.CopyAction;
import oracle.dbtools.sdw.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.sdw.dba.pdb.utils.Filename;
import oracle.dbtools.sdw.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.sdw.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.sdw.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.sdw.dba.pdb.utils.StorageSize;
import oracle.dbtools.sdw.util.JSONRequestParameters;

/** 
 * 
 * Generates the plug PDB script and either returns it or runs it over a
 * bequeath connection.
 *
 * 
 */
@Dispatches(@PathTemplate(value = "/_sdwservices/unplug_pdb",
    methods = "POST", requiresPrivilege = "oracle.dbtools.sdw.admin"))
@Provides
@Priority(5)
public class UnplugPDBServlet extends HttpServlet {

  private final JSONRequestParameters jsonParams;
  /**
   * Template only: doPost derives per-request dependencies from it.
   */
  private final BequeathSQLDependencies sqlDeps;
  private final HttpRequests requests;
  /**
   * Keys looked up in the extracted parameter map; unlike the stop servlet, none of them appears
   * as a SQL bind.
   */
  private static final String PDB_NAME_BIND = "pdbName";
  private static final String AS_COPY = "asCopy";
  private static final String XML_FILENAME = "xmlFileName";
  private static final String SOURCE_FILENAME_CONVERSIONS =
      "sourceFileNameConversions";
  private static final String COPY_ACTION = "copyAction";
  private static final String FILE_NAME_CONVERSIONS = "fileNameConversions";
  private static final String UNLIMITED_STORAGE = "unlimitedStorage";
  private static final String REUSE_TEMP_FILE = "reuseTempFile";
  private static final String TOTAL_SIZE = "totalSize";
  private static final String TEMP_SIZE = "tempSize";
  private static final String TDE_IMPORT = "tdeImport";
  private static final String TDE_PASS = "tdePassword";
  private static final String TDE_KEYSTORE_PATH = "tdeKeystorePath";
  private static final String TDE_SECRET = "tdeSecret";
  /**
   * When its value parses as true, the generated definition is returned instead of executed.
   */
  private static final String GET_SCRIPT = "getScript";
  /**
   * Content type used only for the getScript response.
   */
  private static final String SQL_CTYPE = "application/sql";

  /**
   * {@code serialVersionUID} for serialization.
   */
  private static final long serialVersionUID = -6629432481243656117L;

  @Inject
  UnplugPDBServlet(JSONRequestParameters jsonParams,
      BequeathSQLDependencies sqlDeps, HttpRequests requests) {
    this.jsonParams = jsonParams;
    this.sqlDeps = sqlDeps;
    this.requests = requests;
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // One per request, since the servlet instance may serve concurrent requests. Script
    // generation and execution both use the connection it carries.
    SQLDependencies mutatedSqlDeps = BequeathSQLDependencies.getBequeathDependencies(sqlDeps);
    try {
    Map<String, String> plainProperties = null;
    String statement = null;
    if (req.getContentType() == null
        || !req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
      throw new UnsupportedMediaTypeException();
    }
    plainProperties = jsonParams.extractParameters(req);

    statement = "";
    // A SQLException from script generation becomes InternalServerException, while a missing or
    // unknown copyAction surfaces as BadRequestException from inside the call.
    try {
      statement = createRestSQLDefinition(plainProperties, mutatedSqlDeps);
    } catch (SQLException e) {
      throw new InternalServerException(e);
    }
    // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" returns the script,
    // while "yes", "1" or a missing key runs it.
    boolean getSQLScript = Boolean.valueOf(plainProperties.get(GET_SCRIPT));
    // The generator already used the connection above, so even this path needs a working bequeath
    // connection.
    if (getSQLScript) {
      resp.setContentType(SQL_CTYPE);
      resp.setCharacterEncoding("UTF-8");
      ServletOutputStream os = resp.getOutputStream();
      // The body is the JSON definition from createRestSQLDefinition, with the script inside its
      // statementText property, not bare script text.
      os.print(statement);
      os.flush();
    } else {
      executePlugPDB(req, resp, statement, mutatedSqlDeps);
    }
    } finally {
      // The bequeath connection is closed on every path, also when no script runs.
      Closeables.close(mutatedSqlDeps.conn);
    }
  }

  private void executePlugPDB(HttpServletRequest req, HttpServletResponse resp,
      String statements, SQLDependencies mutatedSqlDeps) throws IOException {
    // Same run path as the stop servlet: the definition becomes the body of a rebuilt request,
    // JSONRecognizer parses it into a Script, and SQLExecutor runs it with results sent through a
    // JSON writer into resp.
    HttpServletRequestBuilder builder = requests.modify(req);
    builder.body(StreamCopy.toInputStream(statements));
    HttpServletRequest mutatedRequest = builder.build();
    JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(),
        mutatedSqlDeps, mutatedRequest);
    try {
      Script script = recognizer.getScript();
      // Set before any result is written, so the JSON output carries the matching content type.
      resp.setContentType(ContentTypes.JSON.mediaType());
      SQLResponseWriter writer = new JSONSQLWriter(req, resp,
          mutatedSqlDeps, false, false, false, false);
      SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);

      mutatedSqlDeps.log.finest("Attempting to plug a pdb");
      sqlExecutor.executeScript(script, writer, req, resp);
      mutatedSqlDeps.log.finest("Plug PDB statement executed");
    } finally {
      // Closes the connection as soon as execution ends, whether it succeeds or throws.
      Closeables.close(mutatedSqlDeps.conn);
    }
  }



  /**
   * Create the RestSQL statement
   * 
   * @param plainProperties
   * 
   * @throws IOException
   * @throws SQLException
   */
  private String createRestSQLDefinition(
      Map<String, String> plainProperties, SQLDependencies mutatedSqlDeps)
      throws IOException, SQLException {
    // Each value is read from the flat parameter map by the key constants above. The boolean
    // options become false when their key is absent.
    // pdbName;AS copy; xml filename; source file
    // name conversion; copy action; file name
    // conversions; unlimited storage; temp file reuse;
    // total size; temp total size; tde import;
    // tdePass; tdekeystorepath; tdesecret

    PDBNameValidator pdbName =
        new PDBNameValidator(plainProperties.get(PDB_NAME_BIND));
    boolean asCopy = Boolean.valueOf(plainProperties.get(AS_COPY));
    Filename xmlFilename = new Filename(plainProperties.get(XML_FILENAME));
    FileNameConversion sourceFilenameConversion =
        new FileNameConversion(plainProperties.get(SOURCE_FILENAME_CONVERSIONS));
    CopyAction copyAction;
    // A missing or unknown copy action is a bad request.
    try {
      // Enum.valueOf matches the constant name exactly, so a value in a different letter case is
      // rejected too; a null name raises NullPointerException, which is why both exceptions are
      // caught.
      copyAction = CopyAction.valueOf(plainProperties.get(COPY_ACTION));
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new BadRequestException();
    }
    FileNameConversion filenameConversion =
        new FileNameConversion(plainProperties.get(FILE_NAME_CONVERSIONS));
    boolean unlimitedStorage =
        Boolean.valueOf(plainProperties.get(UNLIMITED_STORAGE));
    boolean reuseTempFile =
        Boolean.valueOf(plainProperties.get(REUSE_TEMP_FILE));
    StorageSize totalSize =
        new StorageSize(plainProperties.get(TOTAL_SIZE));
    StorageSize tempSize =
        new StorageSize(plainProperties.get(TEMP_SIZE));
    boolean tdeImport = Boolean.valueOf(plainProperties.get(TDE_IMPORT));
    PasswordValidator tdePassword =
        new PasswordValidator(plainProperties.get(TDE_PASS));
    Filename tdeKeystorePath =
        new Filename(plainProperties.get(TDE_KEYSTORE_PATH));
    PasswordValidator tdeSecret =
        new PasswordValidator(plainProperties.get(TDE_SECRET));

    // The generator gets the per-request connection, and any SQLException it raises is turned into
    // InternalServerException by doPost.
    PDBScriptGenerator generator =
        new PDBScriptGenerator(mutatedSqlDeps.conn);


    // All fourteen values are passed by position, and several share a type (two each of Filename,
    // FileNameConversion, StorageSize and PasswordValidator, plus four booleans), so swapping two
    // of them would still compile.
    String stmt = generator.getPlugPDBScript(pdbName, asCopy, xmlFilename,
        sourceFilenameConversion, copyAction, filenameConversion,
        unlimitedStorage, reuseTempFile, totalSize, tempSize, tdeImport,
        tdePassword, tdeKeystorePath, tdeSecret);


    JSONStreams jsonStreams = new JSONStreamsProvider();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);

    // Same shape as the stop servlet's definition, {"statementText": script, "binds": []}; the
    // binds array stays empty because every value travels inside the generated text.
    jsonWriter.startObject();

    jsonWriter.propertyName("statementText");
    jsonWriter.value(stmt);

    jsonWriter.propertyName("binds");
    jsonWriter.startArray();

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
    // Writes a single name, value and data_type object, so a caller must already have opened a
    // binds array.
    jsonWriter.startObject();
    jsonWriter.property("name", bindName);
    jsonWriter.property("value", bindValue);
    jsonWriter.property("data_type", bindType);
    jsonWriter.endObject();

  }


}
