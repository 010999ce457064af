/*
 * Exposes database browser services over HTTP as one servlet: service() refuses every request
 * unless restEnabledSql.active is true, then doGet and doPost switch on the name of the matched
 * path template. The browser routes look up a service definition in the SDWXMLRestRepository
 * singleton and turn its SQL into a filtered, ROWNUM-paged query whose named binds come from
 * request parameters. They run that query on the injected Connection and stream either the rows or
 * only their column metadata as JSON. Other routes list the "Oracle" display models with templated
 * links, and a nested generator writes a Swagger 2.0 description of the same displays. The debug
 * routes (ad hoc query, semicolon-separated script, XML file list, connection details, metadata
 * catalog, Swagger) write nothing unless restEnabledSql.debug is true, and all handlers share the
 * one Connection and the flags read once in the constructor.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ListModel;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Handles the creation of the browsers. Some services are active only when the
 * debug flag is set in configuration.
 */
@Dispatches({
		// Each name below is the string that doGet or doPost switches on, and the :objecttype,
		// :request, :row and :type segments are read back through matched.parameters(false). The
		// two /metadata-catalog variants reach doGetServiceMetadataCatalog, which strips that
		// prefix from the path info to rebuild the data route's link. pageSize uses
		// MAX_ROWS_RETURNED as the default page of 25 rows.
		@PathTemplate(name = "sdwServicesObject", value = "/_sdw/services/objects/:objecttype/browser/:request/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", pageSize = SDWXMLDisplay.MAX_ROWS_RETURNED, methods = {
				"GET", "POST" }),
		@PathTemplate(name = "sdwServicesObjectMetaData", value = "/metadata-catalog/_sdw/services/objects/:objecttype/browser/:request/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", pageSize = SDWXMLDisplay.MAX_ROWS_RETURNED, methods = {
				"GET" }),
		@PathTemplate(name = "sdwServicesObjectRow", value = "/_sdw/services/objects/:objecttype/browser/:request/:row"
				, pageSize = SDWXMLDisplay.MAX_ROWS_RETURNED, methods = { "GET" }),
		@PathTemplate(name = "sdwServicesObjectRowMetaData", value = "/metadata-catalog/_sdw/services/objects/:objecttype/browser/:request/:row"
				, pageSize = SDWXMLDisplay.MAX_ROWS_RETURNED, methods = { "GET" }),
		@PathTemplate(name = "sdwDisplays", value = "/_sdw/services/objects/browsers/"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
		@PathTemplate(name = "sdwDisplayType", value = "/_sdw/services/objects/browsers/:type"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
		@PathTemplate(name = "debugMetadataCatalog", value = "/_sdw/services/debug/objects/metadata-catalog/"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
		@PathTemplate(name = "debugQuery", value = "/_sdw/services/debug/query/*"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", methods = "POST"),
		@PathTemplate(name = "debugScript", value = "/_sdw/services/debug/script/*"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", methods = "POST"),
		@PathTemplate(name = "debugSwagger", value = "/_sdw/services/debug/swagger"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
		@PathTemplate(name = "debugXmlfiles", value = "/_sdw/services/debug/xmlfiles"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules"),
		@PathTemplate(name = "debugConnDetails", value = "/_sdw/services/debug/connDetails"
				, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules")
})
@Provides
@Priority(5)
public class SDWXMLDisplay extends HttpServlet{
	// Matches a letter, a second letter, then any run of letters, digits, #, $ or _; "AB_1#"
	// matches while "A1" does not, because the second character must be a letter.
	public static final String SECURE_IDENTIFIER_PATTERN="\\p{Alpha}[[\\p{Alpha}]]([[\\p{Alnum}]#$_])*";

	// The same service path prefix in all four combinations of leading and trailing slash.
	public static final String SERVICE_PREFIX="_sdw/services";
	public static final String SERVICE_PREFIX_SLASH="_sdw/services/";
	public static final String SLASH_SERVICE_PREFIX="/_sdw/services";
	public static final String SLASH_SERVICE_PREFIX_SLASH="/_sdw/services/";
    // Complete HTML error page; the tokens XSTATUSCODEX and XSTATUSMSGX inside the h1 mark where a
    // status code and message belong.
    public static final String NOT_FOUND_CONTENT="<!DOCTYPE html><html><head><title>Page Not Found | Oracle REST Data Services</title><style type=\"text/css\" media=\"screen\">html,body,div{font-family:Arial, sans-serif;font-size:12px;vertical-align:baseline;margin:0;padding:0;}a{text-decoration:none;color:inherit;}div{font:inherit;}h1{color:#FFF;font:bold 30px/30px Arial, sans-serif;text-shadow:0 1px 2px rgba(0,0,0,0.25);margin:0;padding:1px;}.banner{background:none repeat scroll 0 0 #000;border-bottom:1px solid #8FA4C0;position:relative;z-index:10;display:block;}.banner a{color:#AAA;display:inline-block;font:bold 14px/20px Arial, sans-serif;margin:8px 0;}.banner-text{background:none repeat scroll 0 0 #000;height:36px;position:relative;width:974px;margin:0 auto;}.logo{color:red;}.header-container{background:none repeat scroll 0 0 #6A9CDA;box-shadow:0 -1px 0 rgba(0,0,0,0.15) inset;}.header{position:relative;width:974px;margin:0 auto;padding:30px 0 32px;}.content-container{background:none repeat scroll 0 0 #FFF;margin-bottom:0;}.content{min-height:500px;width:974px;margin:0 auto;padding:0 0 20px;}.footer-container{background:none repeat scroll 0 0 #6A9CDA;border-top:1px solid rgba(0,0,0,0.15);min-height:200px;}</style></head><body><div class=\"banner\"><div class=\"banner-text\"><a href=\"/apex/\"><span class=\"logo\">ORACLE</span> REST DATA SERVICES</a></div></div><div class=\"header-container\"><div class=\"header\"><h1><span id=\"status-code\">XSTATUSCODEX</span> - <span id=\"status-message\">XSTATUSMSGX</span></h1></div></div><div class=\"content-container\"><div class=\"content\"><h2>We're sorry, the page you requested was not found.</h2><p>You may wish to try again using one of the links below:</p><ul><li><a href=\"javascript:history.back(-1);\">Back to Previous Page</a></li><li><a href=\"/apex/\">Go to the Oracle Application Express Homepage</a></li></ul></div></div><div class=\"footer-container\"></div></body></html>";
    // Returned by PageMetadata.limit() and so passed to pagination.startPagination in both paging
    // paths.
    public static final int MAX_ROWS_LIMIT = 500; // maximum row limit
    // Also the pageSize of the four browser templates and the fixed limit value in the
    // doGetConnDetails response.
    public static final int MAX_ROWS_RETURNED = 25;	// default row count for pagination
    protected static boolean debug = true;
	// Constant paging description given to pagination.startPagination: item-offset paging with the
	// 500 limit. It holds no state, so the single PAGING instance is shared by all requests.
	private static final class PageMetadata implements PaginationMetadata {
		public long limit() {
			return MAX_ROWS_LIMIT;
		}

		public PaginationStrategy type() {
			return PaginationStrategy.ITEM_OFFSET;
		}
	}
	protected static int callCount = 0;
	protected final transient Logger log;
	protected final transient Connection conn;
	protected final transient JSONStreams json;
	protected final transient PathTemplates pathTemplates;
	protected final transient ClauseBuilder sqlClauseBuilder;
	protected final transient Pagination pagination;
	protected final static  PageMetadata PAGING = new PageMetadata();

	private final transient HttpResourceHandler httpResources;
	private final transient ResourcesContainer resources;
	private final transient JDBCCollectionResources jdbcResources;
	// True only when restEnabledSql.active parses as true; otherwise service() throws
	// ServiceUnavailableException for every request. The flags are read once in the constructor,
	// so a configuration change needs a restart, which ERROR_REASON tells the client.
	private final transient boolean active;
	private final transient boolean adhoc_doget;
	// Gates every debug route in doGet and doPost; when false those routes write no body at all.
	private final transient boolean adhoc_debug;

	// Columns of one table in the current schema, in COLUMN_ID order, with MEMBER_ALIAS the
	// lowercased column name; the single ? takes the table name. All three member queries return
	// PARSING_MEMBER and MEMBER_ALIAS, the two columns getObjectAliasMemberMap reads.
	private static final String ALL_QUERY = "select\n"
 		   + "  COLUMN_NAME \"PARSING_MEMBER\",\n"
 		   + "  LOWER(COLUMN_NAME) \"MEMBER_ALIAS\",\n"
 		   + "  \"DATA_TYPE\" \"TYPE\" ,COLUMN_ID\n"
 		   + "from\n"
 		   + "   USER_TAB_COLUMNS\n"
 		   + "where\n"
 		   + "   TABLE_NAME=?\n"
 		   + "ORDER BY\n" 
 		   + "   COLUMN_ID";
	// Primary-key columns of a table owned by the current user, ordered by their position in the
	// key; the inner query finds the columns of the 'P' constraint, and the outer join supplies
	// each column's data type.
	private static final String KEYS_QUERY = "select\n"
 		   + "  COLUMN_NAME \"PARSING_MEMBER\",\n"
 		   + "  LOWER(COLUMN_NAME) \"MEMBER_ALIAS\",\n"
 		   + "  \"DATA_TYPE\" \"TYPE\" ,COLUMN_ID\n"
 		   + "from\n"
 		   + "   ALL_TAB_COLUMNS,\n"
 		   + "(SELECT\n"
 		   + "  \"ACC\".TABLE_NAME \"PARSING_OBJECT\",\n"
 		   + "  \"ACC\".COLUMN_NAME \"PARSING_MEMBER\",\n"
 		   + "  \"ACC\".\"POSITION\" PK_ORDER\n"
 		   + "FROM ALL_CONSTRAINTS IAC,\n"
 		   + "  ALL_CONS_COLUMNS \"ACC\"\n"
 		   + "WHERE\n"
 		   + "      IAC.\"OWNER\"         = \"ACC\".\"OWNER\"\n"
 		   + "  AND IAC.\"OWNER\"         = sys_context('USERENV', 'CURRENT_USER')\n"
 		   + "  AND IAC.CONSTRAINT_NAME = \"ACC\".CONSTRAINT_NAME\n"
 		   + "  AND CONSTRAINT_TYPE     = 'P'\n"
 		   + "  AND \"ACC\".TABLE_NAME=?) X\n"
 		   + "where\n"
 		   + "       x.\"PARSING_OBJECT\" = ALL_TAB_COLUMNS.table_name\n"
 		   + "   AND x.\"PARSING_MEMBER\" = ALL_TAB_COLUMNS.COLUMN_name\n"
 		   + "ORDER BY\n"
 		   + "   x.PK_ORDER";
	// Pairs the table's columns with its primary-key columns through an inequality on the column
	// name, ordered by COLUMN_ID; the lines starting with -- inside the string are SQL line
	// comments that the database ignores.
	private static final String NON_KEYS_QUERY = "select\n"
	   		   + "  COLUMN_NAME \"PARSING_MEMBER\",\n"
	   		   + "  LOWER(COLUMN_NAME) \"MEMBER_ALIAS\",\n"
	   		   + "  \"DATA_TYPE\" \"TYPE\" ,COLUMN_ID\n"
	   		   + "from\n"
	   		   + "   USER_TAB_COLUMNS,\n"
	   		   + "(SELECT\n"
	   		   + "  --\"ACC\".\"OWNER\" \"OWNER\",\n"
	   		   + "  --\"ACC\".TABLE_NAME TABLE_NAME,\n"
	   		   + "  \"ACC\".TABLE_NAME \"PARSING_OBJECT\",\n"
	   		   + "  \"ACC\".COLUMN_NAME \"PARSING_MEMBER\",\n"
	   		   + "  \"ACC\".\"POSITION\" PK_ORDER\n"
	   		   + "FROM all_CONSTRAINTS IAC,\n"
	   		   + "  all_CONS_COLUMNS \"ACC\"\n"
	   		   + "WHERE\n"
	   		   + "      IAC.\"OWNER\"         = \"ACC\".\"OWNER\"\n"
	   		   + "  AND IAC.CONSTRAINT_NAME = \"ACC\".CONSTRAINT_NAME\n"
	   		   + "  AND CONSTRAINT_TYPE     = 'P'\n"
	   		   + "  AND \"ACC\".TABLE_NAME=?) X\n"
	   		   + "where\n"
	   		   + "       x.\"PARSING_OBJECT\" = USER_TAB_COLUMNS.table_name\n"
	   		   + "   AND x.\"PARSING_MEMBER\" <> USER_TAB_COLUMNS.COLUMN_name\n"
	   		   + "ORDER BY\n"
	   		   + "   COLUMN_ID";
    // Chooses which of ALL_QUERY, KEYS_QUERY and NON_KEYS_QUERY getObjectAliasMemberMap runs.
    public static enum MEMBER_LIST_TYPE {
        ALL, KEYS, NON_KEYS
} 

  // Configuration key that switches the servlet on; it and the two keys below are read with FALSE
  // as the default, so an absent key leaves its feature off.
  public static final String DISABLED_FLAG="restEnabledSql.active"; 
  private static final String DO_GET_FLAG="restEnabledSql.doget";
  private static final String DEBUG_FLAG="restEnabledSql.debug";
  private static final String FALSE="false";
  private static final String REQUEST = "request";

	// Reason sent when the :row path segment does not parse as an integer.
	private static final TranslatableMessage BAD_ROW_REASON = new TranslatableMessage(
			SDWMessages.class, "BAD_ROW_NUMBER", "Invalid row number specified");
	// The {0}, {1} and {2} slots are filled with the flag key, "defaults" and the product name, so
	// the client learns which setting enables the servlet.
	private static final TranslatableMessage ERROR_REASON = new TranslatableMessage(
			SDWMessages.class, "DisabledServletNotAvailable",
			"This servlet is not available, ensure {0} is set to true in {1}.xml and restart {2}",
			new Object[] { DISABLED_FLAG, "defaults", Version.INSTANCE.getProductName()});
	// Used by the query builder when the paging state reports a negative offset; the limit message
	// below covers a limit of zero or less.
	private static final Translatable INVALID_OFFSET_VALUE = new TranslatableMessage(
			SDWMessages.class, "INVALID_OFFSET_VALUE", "Invalid offset value");
	private static final Translatable INVALID_LIMIT_VALUE = new TranslatableMessage(
			SDWMessages.class, "INVALID_LIMIT_VALUE", "Invalid limit value");
	
	// Stores the injected collaborators and reads the three flags once. The resource container is
	// built before httpResources because serve() takes it, and both are rooted at sqldevweb. Each
	// flag string goes through PrimitiveTypes.valueOf to a Boolean, with FALSE used when the key
	// is absent.
	@Inject
  public SDWXMLDisplay(final Logger log, final Connection conn,
      final PathTemplates pathTemplates, final JSONStreams json, final ClauseBuilder sqlClauseBuilder,
      final Pagination pagination, final ClassLoaderResources resources, final HttpResources httpResources,
      final JDBCCollectionResources jdbcResources, Configuration conf) {
    this.log = log;
    this.conn = conn;
    this.pathTemplates = pathTemplates;
    this.json = json;
    this.sqlClauseBuilder = sqlClauseBuilder;
    this.pagination = pagination;
    // relative to sqldevweb folder
    this.resources = ResourcesContainer.builder(resources).base("sqldevweb/").build();
    this.httpResources = httpResources.serve(this.resources).basePath("sqldevweb").build();
    this.jdbcResources = jdbcResources;
    this.active = PrimitiveTypes.valueOf(conf.get(DISABLED_FLAG,FALSE), Boolean.class).booleanValue();
    this.adhoc_doget = PrimitiveTypes.valueOf(conf.get(DO_GET_FLAG,FALSE), Boolean.class).booleanValue(); 
    this.adhoc_debug = PrimitiveTypes.valueOf(conf.get(DEBUG_FLAG,FALSE), Boolean.class).booleanValue(); 
  }

  // Refuses every HTTP method while the servlet is inactive; otherwise HttpServlet dispatches to
  // doGet, doPost and the others. flushBuffer commits the response, so it runs only when nothing
  // was thrown, which leaves the response uncommitted for whoever handles the exception.
  // Rethrowing the caught Throwable compiles because the try block can only throw
  // ServletException, IOException or unchecked exceptions.
  protected void service(final HttpServletRequest req, final HttpServletResponse resp)
	      throws ServletException, IOException {
	    boolean error = false;
	    try {
	      if (!active) { 
	  		throw new ServiceUnavailableException(
	  				Reason.reason(REQUEST, ERROR_REASON));
	      }
	      super.service(req, resp);
	    } catch (Throwable t) {
	      error = true;
	      throw t;
	    } finally {
	      if (!error) {
	        resp.flushBuffer();
	      }
	    }
	  }
  // Switches on the matched template name. When adhoc_debug is false, a debug case writes nothing,
  // leaving an empty body with the container's default status; names without a case fall to
  // default and behave the same way.
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
	  final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
	      switch (match.name()) {
	          case "debugSwagger":{
	        		if(adhoc_debug){doGetSwagger(req,resp);}
	          break;
	        }
	          case "debugXmlfiles":{
	        		if(adhoc_debug){doGetXMLFiles(req,resp);}
	          break;
	        }
	          case "debugConnDetails":{
	        		if(adhoc_debug){doGetConnDetails(req,resp);}
	          break;
	        }
	          // The list and single-row templates share one handler, which reads :row itself and
	          // gets null on the list route.
	          case "sdwServicesObject":{
	          doGetServicesObject(req,resp);
	          break;
	        }
	          case "sdwServicesObjectRow":{
	          doGetServicesObject(req,resp);
	          break;
	        }
	          // Both metadata-catalog variants reach doGetServiceMetadataCatalog, which likewise
	          // reads :row as null when it is absent.
	          case "sdwServicesObjectRowMetaData":{
	          doGetServiceMetadataCatalog(req,resp);
	          break;
	        }
	          case "sdwServicesObjectMetaData":{
	          doGetServiceMetadataCatalog(req,resp);
	          break;
	        }
	          case "sdwDisplays":{
	          doGetServiceDisplays(req,resp);
	          break;
	        }
	          case "sdwDisplayType":{
	          doGetServiceDisplays(req,resp);
	          break;
	        }
	          case "debugMetadataCatalog":{
	        		if(adhoc_debug){doGetServicesObjectMetadataCatalog(req,resp);}
	          break;
	        }
	          case "debugExport":
	          break;
	          default:
	          break;
	      }
  }
  
  // Only the two debug templates have real POST handlers. Any other matched name, such as the
  // POST-enabled sdwServicesObject route, gets the fixed body {"SQLDeveloperWebCalled":true} with
  // status 200. ServletException and IOException pass through unchanged, and any other Throwable
  // becomes a NotFoundException.
  protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
	  try{
	      PathTemplateMatch match = pathTemplates.matchedTemplate(req);
	      switch (match.name()) {
	          case "debugQuery":
	          if(adhoc_debug){doPostQuery(req,resp);}
	          break;
	          case "debugScript":
	          if(adhoc_debug){doPostScript(req,resp);}
	          break;
	          case "debugExport":
	          break;
	          default:{
	            resp.setContentType(ContentTypes.JSON.mediaType());
	            final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
	            try {
	              jw.startObject();
	              jw.propertyName("SQLDeveloperWebCalled");
	              jw.value(Boolean.valueOf(true));
	            } catch (final Throwable t) {
	              throw new ServletException(t);
	            } finally {
	              // endObject runs in finally, so the JSON object is closed even when writing the
	              // value failed.
	              jw.endObject();
	            }
	            resp.setStatus(HttpServletResponse.SC_OK);
	            break;
	          }
	      }	            
	    } catch (final ServletException se) {
	      throw se;
	    } catch (final IOException ioe) {
	      throw ioe;
	    } catch (final Throwable t) {
	      throw new NotFoundException(t, new Reason[0]);
	    }
  }

  // Answers every PUT with the same fixed JSON body and status 200, whatever the path, and maps
  // failures exactly as doPost does.
  protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
	    try{
	            resp.setContentType(ContentTypes.JSON.mediaType());
	            final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
	            try {
	              jw.startObject();
	              jw.propertyName("SQLDeveloperWebCalled");
	              jw.value(Boolean.valueOf(true));
	            } catch (final Throwable t) {
	              throw new ServletException(t);
	            } finally {
	              jw.endObject();
	            }
	            resp.setStatus(HttpServletResponse.SC_OK);
	    } catch (final ServletException se) {
	      throw se;
	    } catch (final IOException ioe) {
	      throw ioe;
	    } catch (final Throwable t) {
	      throw new NotFoundException(t, new Reason[0]);
	    }
  }

  // DELETE is handled exactly like PUT: fixed body, status 200 and the same exception mapping.
  protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
	    try{
            resp.setContentType(ContentTypes.JSON.mediaType());
            final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
            try {
              jw.startObject();
              jw.propertyName("SQLDeveloperWebCalled");
              jw.value(Boolean.valueOf(true));
            } catch (final Throwable t) {
              throw new ServletException(t);
            } finally {
              jw.endObject();
            }
            resp.setStatus(HttpServletResponse.SC_OK);
 	  } catch (final ServletException se) {
	      throw se;
	    } catch (final IOException ioe) {
	      throw ioe;
	    } catch (final Throwable t) {
	      throw new NotFoundException(t, new Reason[0]);
	    }
  }
  
  // Execute a SQL query and display in JSON format
  protected void doPostQuery(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
      // Runs one statement taken from the request body. The body is read whole, URL-decoded,
      // stripped of a single trailing '=', then stripped of leading and trailing semicolons. For
      // example, the body "select%201%20from%20dual%3B=" decodes to "select 1 from dual;=", then
      // loses the '=' and then the ';'. A SQLException does not end the request: its message is
      // written as sqlError after the closed items array, and the status stays 200.
      int count = 0;
      String column;
      resp.setContentType(ContentTypes.JSON.mediaType());
      final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
      String sqlError = null;
      jw.startObject();
      try {
          StringWriter sw = new StringWriter();
          Reader r = req.getReader();
          int ch;
          // Note: not very efficient below
          while ( (ch = r.read()) != -1)
              sw.write(ch);
          
          String query = sw.toString().trim();
          query = URLDecoder.decode(query, "UTF8");
          if (query.endsWith("="))
              query = query.substring(0, query.length() - 1);
          
          // Strip off leading and trailing ";"
          while(query.startsWith(";"))
              query = query.substring(1).trim();
          
          while(query.endsWith(";"))
              query = query.substring(0, query.length() - 1).trim();
          
          jw.propertyName("items");
          jw.startArray();
          ResultSet rs = null;
          Statement stmt = null;
          try {
              // Decode any parameters
              Map<String, Object> params = new HashMap<String, Object>();
              // The URL query string supplies named bind values. After decoding and dropping one
              // trailing '=', "id=7&name=x" becomes {id:"7", name:"x"}, and executeQuery binds
              // these strings by name. Parts without '=', or with nothing before the '=', are
              // skipped, and a repeated name keeps its last value.
              String queryStr = req.getQueryString();
              if (queryStr != null)
              {
                  queryStr = URLDecoder.decode(queryStr.trim(), "UTF8");
                  if (queryStr.endsWith("="))
                      queryStr = queryStr.substring(0, queryStr.length() - 1);
                  
                  if (queryStr.length() > 0)
                  {
                      String[] queryParts = queryStr.split("&");
                      for (String binding : queryParts)
                      {
                          int eqPos = binding.indexOf('=');
                          if (eqPos > 0 && eqPos < binding.length())
                          {
                              params.put(binding.substring(0, eqPos), binding.substring(eqPos + 1));
                          }
                      }
                  }
              }
              
              // The named-bind overload prepares and executes the statement; the statement is
              // fetched back from the result set so the finally block can close both.
              rs = executeQuery(conn, query, params);
              stmt = rs.getStatement();
              ResultSetMetaData md = rs.getMetaData();
              
              // Each row becomes one JSON object keyed by column name, and count tallies the rows
              // written.
              while (rs.next()) {
                  ++count;
                  jw.startObject();
                  try {
                          for (int column_number = 1; column_number <= md.getColumnCount(); column_number++) {
                              column = md.getColumnName(column_number);
                              jw.propertyName(column);
                              // The first group of types is written as the database type name
                              // rather than the value, character and date-time types as strings,
                              // numeric types as a Double, and BOOLEAN through getBoolean.
                              // getDouble returns 0 for a NULL column, so wasNull is checked after
                              // reading to write JSON null instead.
                              switch (md.getColumnType(column_number)) {

                              // Types output by their type name only
                              case Types.LONGNVARCHAR:
                              case Types.DATALINK:
                              case Types.STRUCT:
                              case Types.ARRAY:
                              case Types.BLOB:
                              case Types.REF:
                                  jw.value(md.getColumnTypeName(column_number));
                                  break;

                              case Types.NCHAR:
                              case Types.NVARCHAR:
                              case Types.ROWID:
                              case Types.LONGVARBINARY:
                              case Types.VARBINARY:
                              case Types.BINARY:
                              case Types.LONGVARCHAR:
                              case Types.NULL:
                              case Types.CHAR:
                              case Types.VARCHAR:
                              case Types.DATE:
                              case Types.TIME:
                              case Types.TIMESTAMP:
                              case Types.OTHER:
                              case Types.JAVA_OBJECT:
                              case Types.DISTINCT:
                                  jw.value(rs.getString(column_number));
                                  break;

                              case Types.BIT:
                              case Types.TINYINT:
                              case Types.BIGINT:
                              case Types.NUMERIC:
                              case Types.DECIMAL:
                              case Types.INTEGER:
                              case Types.SMALLINT:
                              case Types.FLOAT:
                              case Types.REAL:
                              case Types.DOUBLE:
                                  Double number = Double.valueOf(rs.getDouble(column_number));
                                  jw.value(rs.wasNull() ? null : number);
                                  break;

                              case Types.BOOLEAN:
                                  jw.value(Boolean.valueOf(rs.getBoolean(column_number)));
                                  break;

                              // CLOB and NCLOB text is copied character by character into one
                              // string, and a NULL column is written as JSON null. The nested
                              // finally blocks close the reader and free the Clob even when
                              // reading fails.
                              case Types.CLOB:
                              case Types.NCLOB:
                              {
                                  StringWriter clobSW = new StringWriter();
                                  Clob clob = rs.getClob(column_number);
                                  if (clob == null)
                                  {
                                      jw.nullValue();
                                      // This break leaves the switch, so the reading and freeing
                                      // below are skipped when the Clob is null.
                                      break;
                                  }
                                  try
                                  {
                                      Reader clobReader = clob.getCharacterStream();
                                      try
                                      {
                                          for (int c = clobReader.read(); c >= 0; c = clobReader.read())
                                              clobSW.write(c);
                                          jw.value(clobSW.toString());
                                      }
                                      finally
                                      {
                                          clobReader.close();
                                      }
                                  }
                                  finally
                                  {
                                      clob.free();
                                  }
                              }
                              break;

                              // SQLXML is handled like CLOB: read through its character stream,
                              // written as one string, and freed afterwards.
                              case Types.SQLXML:
                              {
                                  StringWriter xmlSW = new StringWriter();
                                  SQLXML xml = rs.getSQLXML(column_number);
                                  if (xml == null)
                                  {
                                      jw.nullValue();
                                      break;
                                  }
                                  try
                                  {
                                      Reader clobReader = xml.getCharacterStream();
                                      try
                                      {
                                          for (int c = clobReader.read(); c >= 0; c = clobReader.read())
                                              xmlSW.write(c);
                                          jw.value(xmlSW.toString());
                                      }
                                      finally
                                      {
                                          clobReader.close();
                                      }
                                  }
                                  finally
                                  {
                                      xml.free();
                                  }
                              }
                              break;

                              default:
                              {
                                  break;
                              }
                              }
                          }                			
                      }
                  finally {
                      jw.endObject();
                  }               		
              }                      
          }
          catch(SQLException t) {
              sqlError = t.getMessage();
          } 
          catch(Throwable t) {
              throw new ServletException(t);
          } finally {
              // The result set and statement are closed before the items array ends, so the JSON
              // stays well formed and the cursor is released on both the success path and the
              // SQLException path.
              Closeables.close(rs, stmt);
              jw.endArray();
          }		
          
          if (sqlError != null)
              jw.property("sqlError", sqlError);
          // The whole result is returned as one page, so limit equals count: three rows give count
          // 3, limit 3, offset 0 and hasMore false.
          jw.propertyName("count");
          jw.value(Integer.valueOf(count));
          jw.propertyName("hasMore");
          jw.value(Boolean.valueOf(false));
          jw.propertyName("offset");
          jw.value(Integer.valueOf(0));
          jw.propertyName("limit");
          jw.value(Integer.valueOf(count));
      } finally {
          jw.endObject();
      }                		
      
      resp.setStatus(HttpServletResponse.SC_OK);
  }

  // Prints c exactly len times; a zero or negative len prints nothing, which the pad helpers rely
  // on when a value fills its whole column.
  void fill(PrintWriter pw, char c, int len)
  {
      for (int i = 0; i < len; i++)
          pw.print(c);
  }

  // Right-aligns value in a field of len characters, as used for numeric columns. A null value
  // prints as "null", text longer than len is cut to its first len characters, and 42 in a field
  // of 5 prints as three spaces followed by "42".
  void leftPad(PrintWriter pw, Object value, int len)
  {
      String str;
      
      if (value == null)
          str = "null";
      else
          str = value.toString();
      
      if (str != null && str.length() > len)
          str = str.substring(0, len);
      
      fill(pw, ' ', len - (str == null ? 0 : str.length()));
      pw.print(str);
  }

  // Left-aligns value, as used for text columns, by printing it first and the padding after: "ab"
  // in a field of 4 prints as "ab" plus two spaces, and "abcdef" is cut to "abcd".
  void rightPad(PrintWriter pw, Object value, int len)
  {
      String str;
      
      if (value == null)
          str = "null";
      else
          str = value.toString();
      
      if (str != null && str.length() > len)
          str = str.substring(0, len);
      
      pw.print(str);
      fill(pw, ' ', len - (str == null ? 0 : str.length()));
  }
  
  // Execute a SQL Script (semicolon separated queries) and display output as text
  protected void doPostScript(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
      // Runs a semicolon-separated script and prints each result as a fixed-width text table: a
      // heading line, a dashed underline, one line per row, then a blank line after each
      // statement. The body is URL-decoded, one trailing '=' is removed, and the text is split on
      // each ';'. Each statement runs in its own try block, so an error prints its message in
      // place of that table and the remaining statements still run.
      resp.setContentType(ContentTypes.TEXT.mediaType());
      resp.setCharacterEncoding("UTF-8");
      PrintWriter pw = resp.getWriter();
      try {
          StringWriter sw = new StringWriter();
          Reader r = req.getReader();
          int ch;
          // Note: not very efficient below
          while ( (ch = r.read()) != -1)
              sw.write(ch);
          
          String script = sw.toString();
          script = URLDecoder.decode(script, "UTF8");
          if (script.endsWith("="))
              script = script.substring(0, script.length() - 1);
                              
          
          String[] queries = script.split(";");
          
          for (String query : queries) {
              try {
                      ResultSet rs = executeQuery(conn, query, null);
                      ResultSetMetaData md = rs.getMetaData();
                      // One width per column, computed while writing the heading and reused for
                      // the underline and for every row, so the columns line up.
                      int[] colLength = new int[md.getColumnCount()];
                      
                      // Display headings
                      for (int column_number = 1; column_number <= md.getColumnCount(); column_number++) {
                          // The width is the larger of the column name's length and its reported
                          // precision: a column ID with precision 10 gets width 10, while
                          // DESCRIPTION with precision 5 gets 11.
                          colLength[column_number - 1] = md.getColumnName(column_number).length() > md.getPrecision(column_number) ? md.getColumnName(column_number).length()
                                  : md.getPrecision(column_number);
                          // Text-like headings are left-aligned and numeric headings
                          // right-aligned, matching how the row values below are padded.
                          switch (md.getColumnType(column_number)) {

                          case Types.LONGNVARCHAR:
                          case Types.NCHAR:
                          case Types.NVARCHAR:
                          case Types.ROWID:
                          case Types.LONGVARBINARY:
                          case Types.VARBINARY:
                          case Types.BINARY:
                          case Types.LONGVARCHAR:
                          case Types.NULL:
                          case Types.CHAR:
                          case Types.VARCHAR:
                          case Types.BOOLEAN:
                          case Types.DATALINK:
                          case Types.DATE:
                          case Types.TIME:
                          case Types.TIMESTAMP:
                          case Types.OTHER:
                          case Types.JAVA_OBJECT:
                          case Types.DISTINCT:
                          case Types.STRUCT:
                          case Types.ARRAY:
                          case Types.BLOB:
                          case Types.CLOB:
                          case Types.REF:
                          case Types.SQLXML:
                          case Types.NCLOB:
                              rightPad(pw, md.getColumnName(column_number), colLength[column_number - 1]);
                              break;

                          case Types.BIT:
                          case Types.TINYINT:
                          case Types.BIGINT:
                          case Types.NUMERIC:
                          case Types.DECIMAL:
                          case Types.INTEGER:
                          case Types.SMALLINT:
                          case Types.FLOAT:
                          case Types.REAL:
                          case Types.DOUBLE:
                              leftPad(pw, md.getColumnName(column_number), colLength[column_number - 1]);
                              break;

                          default:
                          {
                              break;
                          }
                          }
                          pw.print(' ');
                      }
                      pw.println();
                      
                      // Display heading underline
                      for (int column_number = 1; column_number <= md.getColumnCount(); column_number++) {
                          fill(pw, '-', colLength[column_number - 1]);
                          pw.print(' ');                        		
                      }
                      pw.println();
                      
                      // Output rows
                      while (rs.next()) {
                          for (int column_number = 1; column_number <= md.getColumnCount(); column_number++) {
                              // Large-object and structured types print their type name, padded to
                              // the column width, instead of the value. Other text-like types
                              // print getObject's string form left-aligned, and numeric types
                              // print it right-aligned; the pad helpers truncate anything wider
                              // than the column.
                              switch (md.getColumnType(column_number)) {

                              // Types output by their type name only
                              case Types.LONGNVARCHAR:
                              case Types.DATALINK:
                              case Types.STRUCT:
                              case Types.ARRAY:
                              case Types.BLOB:
                              case Types.CLOB:
                              case Types.REF:
                              case Types.SQLXML:
                              case Types.NCLOB:
                                  rightPad(pw, md.getColumnTypeName(column_number), colLength[column_number - 1]);
                                  break;

                              case Types.NCHAR:
                              case Types.NVARCHAR:
                              case Types.ROWID:
                              case Types.LONGVARBINARY:
                              case Types.VARBINARY:
                              case Types.BINARY:
                              case Types.LONGVARCHAR:
                              case Types.NULL:
                              case Types.CHAR:
                              case Types.VARCHAR:
                              case Types.BOOLEAN:
                              case Types.DATE:
                              case Types.TIME:
                              case Types.TIMESTAMP:
                              case Types.OTHER:
                              case Types.JAVA_OBJECT:
                              case Types.DISTINCT:
                                  rightPad(pw, rs.getObject(column_number), colLength[column_number - 1]);
                                  break;

                              case Types.BIT:
                              case Types.TINYINT:
                              case Types.BIGINT:
                              case Types.NUMERIC:
                              case Types.DECIMAL:
                              case Types.INTEGER:
                              case Types.SMALLINT:
                              case Types.FLOAT:
                              case Types.REAL:
                              case Types.DOUBLE:
                                  leftPad(pw, rs.getObject(column_number), colLength[column_number - 1]);
                                  break;

                              default:
                              {
                                  break;
                              }
                              }
                              pw.print(' ');
                          }
                          pw.println();
                      }
                      // Each statement's result set and statement are closed before the next
                      // statement runs.
                      Closeables.close(rs, rs.getStatement());
              }
              catch (Exception e)
              {
                  // The error message goes on a fresh line after any partial table output, and the
                  // loop then moves on to the next statement.
                  pw.println();
                  pw.println(e.getMessage());
              }                 		
              pw.println();
          }                      
      }
      catch(Throwable t)
      {
          throw new ServletException(t);
      }


      resp.setStatus(HttpServletResponse.SC_OK);
  }

  // Writes the Swagger 2.0 document that GenerateSwaggerJSONFromRepository builds from the
  // repository's displays.
  protected void doGetSwagger(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException
  {
      resp.setContentType(ContentTypes.JSON.mediaType());
      final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
      new GenerateSwaggerJSONFromRepository().generate(jw);
      resp.setStatus(HttpServletResponse.SC_OK);
  }

  // Writes an HTML page with one link per XML file URL known to the repository. Each link targets
  // the URL's external form, and its text is the part of the path from "oracle/" onward. Every
  // path must contain "oracle/", because indexOf returns -1 otherwise and substring then throws.
  protected void doGetXMLFiles(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException
  {
      resp.setContentType(ContentTypes.HTML.mediaType());
      PrintWriter pw = resp.getWriter();
      ListModel<URL> urls = SDWXMLRestRepository.getInstance().getURLListModel();
      
      pw.println("<!DOCTYPE html>");
      pw.println("<html lang=\"en\" dir=\"ltr\" class=\"client-nojs\">");
      pw.println("    <head>");
      pw.println("    <meta charset=\"UTF-8\" />");
      pw.println("    </head>");
      pw.println("    <body>");
      pw.println("        <div>");
      for (int i = 0; i < urls.getSize(); i++)
      {
          URL url = urls.getElementAt(i);
          pw.println("            <a href=\"" + url.toExternalForm() + "\" >" + url.getPath().substring(url.getPath().indexOf("oracle/")) + "</a><br/>");		
      }
      pw.println("        </div>");
      pw.println("    </body>");
      pw.println("</html>");		
      resp.setStatus(HttpServletResponse.SC_OK);		
  }

  /**
   * Execute a SQL query and return the results.
   *
   * @param query Statement referencing bind variables with the names used in bindVars.
   * @param bindVars values bound by name, may be null
   * @return ResultSet, or null if the connection is not an Oracle connection
   * @throws java.sql.SQLException
   */
  protected static ResultSet executeQuery(Connection conn, String query, Map<String, Object> bindVars)
          throws SQLException
  {
      // Each bindVars key is bound through setObjectAtName to the :name placeholder of the same
      // name; a null map, as doPostScript passes, binds nothing. The cast to
      // OraclePreparedStatement is what provides setObjectAtName. If execution fails, the
      // statement is closed before the exception is rethrown. On success it stays open, and the
      // caller closes it through rs.getStatement().
      OraclePreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
          stmt = (OraclePreparedStatement)conn.prepareStatement(query);
          if (bindVars != null)
          {
              for (String bindVarName : bindVars.keySet())
              {
                  Object bindVarValue = bindVars.get(bindVarName);
                  stmt.setObjectAtName(bindVarName, bindVarValue);
              }
          }
          
          try
          {
              rs = stmt.executeQuery();
          }
          catch(Throwable sqle)
          {
              // The failure is printed to standard error before the statement is closed and the
              // exception rethrown.
              sqle.printStackTrace();
              Closeables.close(stmt);
              throw sqle;
          }
      }
      catch (java.lang.ClassCastException cce)
      {
          rs = null;
      }
      
      return rs;
  }
  
  // Writes five name/value objects from the connection metadata: the user, the database product
  // and its version, and the driver and its version. They sit in the usual collection envelope,
  // with count fixed at 5 to match, limit reporting MAX_ROWS_RETURNED and a self link to the
  // request URL. Any failure while writing, including a SQLException from getMetaData, is wrapped
  // in ServletException.
  protected void doGetConnDetails(final HttpServletRequest req, final HttpServletResponse resp)throws ServletException, IOException{
      resp.setContentType(ContentTypes.JSON.mediaType());
      final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
          jw.startObject();
          try {
            jw.propertyName("items");
            jw.startArray();
            try {
              jw.startObject();
              try{
                jw.property("name", "user");
                jw.property("value", conn.getMetaData().getUserName());
              }finally{
                jw.endObject();
              }
              jw.startObject();
              try{
                jw.property("name", "connection");
                jw.property("value", conn.getMetaData().getDatabaseProductName());
              }finally{
                jw.endObject();
              }
              jw.startObject();
              try{
                jw.property("name", "connVer");
                jw.property("value", conn.getMetaData().getDatabaseProductVersion());
              }finally{
                jw.endObject();
              }
              jw.startObject();
              try{
                jw.property("name", "driverName");
                jw.property("value", conn.getMetaData().getDriverName());
              }finally{
                jw.endObject();
              }
              jw.startObject();
              try{
                jw.property("name", "driverVer");
                jw.property("value", conn.getMetaData().getDriverVersion());
              }finally{
                jw.endObject();
              }
            } finally {
              jw.endArray(); 
            }
            jw.propertyName("hasMore");
            jw.value(Boolean.valueOf(false));
            jw.propertyName("limit");
            jw.value(Integer.valueOf(MAX_ROWS_RETURNED));
            jw.propertyName("offset");
            jw.value(Integer.valueOf(0));
            jw.propertyName("count");
            jw.value(Integer.valueOf(5));
            jw.propertyName("links");
            jw.startArray();
            try {
              jw.startObject();
              try {
                jw.property("rel", "self");
                jw.property("href", req.getRequestURL().toString());
              } finally {
                jw.endObject();
              }
            } finally {
              jw.endArray();
            }
          } catch (final Throwable t) {
            throw new ServletException(t);
          } finally {
            jw.endObject();
          }
          resp.setStatus(HttpServletResponse.SC_OK);
  }
	
	/* Build JSON-like filter string based on complex value passed from URL.
	 * Multiple filter values are combined under a single "$and".
	 */
	public static String getFilterString(String[] complexValue) throws SQLException{
		// Combines the q parameter values into one filter string. A single value is returned
		// unchanged, while {"a":1} and {"b":2} give { "$and" : [ {"a":1}, {"b":2} ] }. A null or
		// empty array yields the empty string.
		StringBuffer complexClause = new StringBuffer();
		String prefix = "";
		String suffix = "";
		for(int i=0; complexValue != null && i<complexValue.length; i++){
			if(i==0){
				complexClause.setLength(0);
				complexClause.append(complexValue[0]);
			}else{
				prefix = "{ \"$and\" : [ ";
				suffix = " ] }";
				complexClause.append(", ");		
				complexClause.append(complexValue[i]);
			}
		}
		return prefix + complexClause +suffix;
	}
	
	/**
	 * Execute a SQL query and return the results.
	 *
	 * Basically a simple version of the above method that does not use bind vars by name, and takes, optionally a list of
	 * data types (java.sql.Types).
	 *
	 * @param query Statement referencing bind variables by position
	 * @param sqlTypes (optional) array of int values corresponding to java.sql.Types for each of the bind vars
	 * @param params parameters matching the order and type of the bind variables in the query
	 * @return ResultSet.
	 * @throws java.sql.SQLException
	 */
	protected static ResultSet executeQuery(Connection conn, String query, int[] sqlTypes, Object... params) throws SQLException
	{
	   // Binds params by position, starting at 1. With sqlTypes null each value is bound as
	   // VARCHAR; otherwise sqlTypes[i] is used for params[i], so sqlTypes must be at least as
	   // long as params. Null values go through setNull with the same type. The statement is left
	   // open, and the caller closes it through rs.getStatement(), as getObjectAliasMemberMap
	   // does.
	   PreparedStatement stmt = null;

	   stmt = conn.prepareStatement(query);
	   if (params != null)
	   {
	       for (int i = 0; i < params.length; i++)
	           if (params[i] == null)
	               stmt.setNull(i + 1, ((sqlTypes != null) ? sqlTypes[i] : Types.VARCHAR));
	           else
	               stmt.setObject(i + 1, params[i], ((sqlTypes != null) ? sqlTypes[i] : Types.VARCHAR));
	   }

	   return stmt.executeQuery();
	}

	/**
	 * Format the SQL query as paging query for the given offset and limit specification of a resultset
	 * @param query
	 * @param offset
	 * @param pageLimit
	 * @return
	 * @throws SQLException
	 */
	public static String getPagedQueryForOffsetLimit(CharSequence query, long offset, long pageLimit) throws SQLException{

		// Wraps query in two ROWNUM levels: the inner level numbers the rows as "$RNUM$" and stops
		// at offset + pageLimit, and the outer level keeps numbers above offset. Offset 25 with
		// limit 25 gives ROWNUM <= 50 and "$RNUM$" > 25, which is rows 26 to 50. Offset -1 with
		// limit 1 gives ROWNUM <= 0 and so no rows. The extra "$RNUM$" column appears in every
		// result.
		StringBuffer pagedQuery = new StringBuffer();
		pagedQuery.append("SELECT\n");
		pagedQuery.append("    PQ.*\n");
		pagedQuery.append("\nFROM\n(\n");
		pagedQuery.append("    SELECT\n");
		pagedQuery.append("        ROWNUM \"$RNUM$\",\n");
		pagedQuery.append("        IQ.*\n");
		pagedQuery.append("    FROM\n");
		pagedQuery.append("    (\n");
		pagedQuery.append(query);
		pagedQuery.append("\n    ) IQ\n");
		pagedQuery.append("    WHERE\n");
		pagedQuery.append("        ROWNUM <= " + (offset + pageLimit) + "\n");
		pagedQuery.append(") PQ\n");
		pagedQuery.append("WHERE\n");
		pagedQuery.append("    \"$RNUM$\" > " + offset);

		return pagedQuery.toString();	
}
	
	// Returns a map from lowercase alias to column name for objectName, in the query's order
	// because the map is a LinkedHashMap; a later row with the same alias replaces the earlier
	// value. A null listType makes the switch throw NullPointerException. The positional overload
	// binds objectName as VARCHAR, and the finally block closes the result set and its statement
	// even when reading fails.
	public static Map<String, String>  getObjectAliasMemberMap(Connection conn, String objectName, MEMBER_LIST_TYPE listType) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		Map<String, String> aliasMembers = new LinkedHashMap<String, String>();

		String query = "";

		switch (listType)
		{
		case ALL:
			query = ALL_QUERY;
			break;

		case KEYS:
			query = KEYS_QUERY;
			break;

		case NON_KEYS:
			query = NON_KEYS_QUERY;
			break;

		default:
			break;
		}

		try
		{
			rs = executeQuery(conn, query, new int[]{Types.VARCHAR}, objectName);
			stmt = rs.getStatement();

			while (rs.next())
			{
				// MEMBER_ALIAS is LOWER(COLUMN_NAME), so a column ORDER_ID is stored under the key
				// order_id with the value ORDER_ID.
				aliasMembers.put(rs.getString("MEMBER_ALIAS"), rs.getString("PARSING_MEMBER"));
			}
		}
		finally
		{
			Closeables.close(rs, stmt);
		}

		return aliasMembers;
	}
	
	
	/**
	 * Double any single or double quote characters so the value stays within the
	 * quoted literal or identifier it is placed in.
	 */
	private static String escapeQuotes(Object value) {
		// Doubling the quotes keeps the value inside its quoted literal: O'Brien becomes O''Brien.
		// A null value stays null, and MessageFormat then inserts the text "null".
		if (value == null) {
			return null;
		}
		return value.toString().replace("'", "''").replace("\"", "\"\"");
	}

	/**
	 * Gather the full filter clause wrap the query and return the offset / limit query
	 * @param req
	 * @param sqldevRestService
	 * @param rowStr
	 * @param combinedParams
	 * @return
	 * @throws ServletResponseException
	 * @throws ServletException
	 * @throws IOException
	 */
	private String  getServiceGetObjectRowsFilterOffsetLimitQuery(HttpServletRequest req, SDWXMLDisplayRestService sqldevRestService, String rowStr, Map<String, Object> combinedParams) 
			throws ServletResponseException, ServletException, IOException{
		// Builds the final SQL for a browser service and fills combinedParams with its bind
		// values. The parameter map is copied because the request's own map cannot be modified,
		// and removing "q" from the copy leaves only candidate bind names. The clause builder
		// wraps the base SQL with the filter, and the filter's values are added as binds. The
		// result is then paged, either by offset and limit or, when rowStr is given, down to that
		// single row.
		Map<String, String[]> parameters = new HashMap<String, String[]>(req.getParameterMap());
		PaginationState pagingState = this.pagination.startPagination(req, PAGING);
		Integer rowNum = null;
		String name;
		String query = null;
    	// getBindVariables runs before the try, so its failures are not turned into
    	// BadRequestException here.
    	List<String> bindVariables = sqldevRestService.getBindVariables(this.conn);
        try
        {
        	// A rowStr of " 7 " is trimmed to 7; text such as "abc" raises NumberFormatException,
        	// which the catch below reports with BAD_ROW_REASON.
        	if(rowStr!=null){ 
            	// if one row only is requested, parse it before object type for error message
            	rowNum = Integer.valueOf(rowStr.trim());
        	}

        	String objectName = "";
            String[] filterParameter = parameters.get("q");
            parameters.remove("q"); // not interested in filter

            String filterClause = "{}"; // aka no where clause
            String baseQuery = sqldevRestService.getSQL(this.conn);

            // Request parameters that name one of the service's bind variables are bound with
            // their first value only.
            for (Iterator<String> itr = parameters.keySet().iterator(); itr.hasNext();){
                name = itr.next();
                Object[] value = parameters.get(name);

                if (bindVariables != null && bindVariables.contains(name))
                {
                    if (combinedParams != null)
                        combinedParams.put(name, value[0]);
                }
            }

            // Check if OWNER / NAME is needed for query
            if (combinedParams != null && combinedParams.get("NAME") != null && combinedParams.get("OWNER") != null && baseQuery.contains("{0}") && baseQuery.contains("{1}"))
            {
                // MessageFormat treats a single quote as a quoting character, so every quote in
                // the SQL is doubled first and comes out as a single quote again; {0} takes OWNER
                // and {1} takes NAME. With the base SQL owner = '{0}' and OWNER set to O'Brien,
                // the doubled text owner = ''{0}'' formats to owner = 'O''Brien'.
                baseQuery = MessageFormat.format(baseQuery.replaceAll("'", "''"), escapeQuotes(combinedParams.get("OWNER")), escapeQuotes(combinedParams.get("NAME")));

                // OWNER/NAME are only kept as bind values if the query still references them.
                if (baseQuery.contains(":OWNER") == false)
                    combinedParams.remove("OWNER");
                if (baseQuery.contains(":NAME") == false)
                    combinedParams.remove("NAME");
            }

            // Several q values are merged by getFilterString into one $and filter.
            if (filterParameter != null && filterParameter.length > 0){
                filterClause = getFilterString(filterParameter);
            }
            
        	FilteredSQLQuery filterSQLQuery = this.sqlClauseBuilder.filterQuery( 
                // base query string
                    baseQuery,
                // filter clause as
                // json string
                    filterClause);
        	
        	// query() returns the SQL the clause builder produced; paging is added to it below.
        	query = filterSQLQuery.query();

            // The paging values are checked only after the filter is built: a negative offset, or
            // a limit of zero or less, is refused. These BadRequestExceptions are raised inside
            // the try, so the last catch wraps each one in a new BadRequestException.
            if (pagingState.offset() < 0){
    			throw new BadRequestException(Reason.reason("INVALID_OFFSET_VALUE", INVALID_OFFSET_VALUE));
    		}

    		if (pagingState.limit() <= 0){
    			throw new BadRequestException(Reason.reason("INVALID_LIMIT_VALUE", INVALID_LIMIT_VALUE));
    		}
			
    		// The filter's named values join combinedParams, so that executeQuery can bind each
    		// placeholder of the filtered query by name.
    		Map<String, Object> filterValues = filterSQLQuery.values();
			if (combinedParams != null)
			{
                for (String filterValueName : filterValues.keySet())
                {
                    combinedParams.put(filterValueName, filterValues.get(filterValueName));
                }
			}
			
			// Row n of the single-row route maps to offset n - 1 and limit 1, so row 1 returns the
			// first row and row 0 returns none.
			if (rowNum == null)
			{
                query = getPagedQueryForOffsetLimit(query, pagingState.offset(), pagingState.limit());
			}
			else
			{
                query = getPagedQueryForOffsetLimit(query, (rowNum.intValue() -1), 1);
			}

			return query;
        } catch (final NumberFormatException nfe) {
			throw new BadRequestException(Reason.reason(REQUEST, BAD_ROW_REASON));
        }catch (final Throwable ex) {
			throw new BadRequestException(ex, new Reason[0]);
        }
		
	}
	
	/**
	 * List a range of objects as specified in the URI, supports offest, limit and filtering
	 * @param req
	 * @param resp
	 * @param sqldevRestService
	 * @param rowStr
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void serviceGetObjectRowsFilterOffsetLimit(final HttpServletRequest req, 
			final HttpServletResponse resp, final SDWXMLDisplayRestService sqldevRestService, final String rowStr) throws ServletException, IOException {
		// Answers a browser list or row request. Request parameters that name the service's bind
		// variables go into a TreeMap, so the binds are held in name order, and the query builder
		// adds the filter values and returns the paged SQL. The query runs with named binds, and
		// the collection resource writes the rows using the paging state and key fields.
		// ServletResponseException passes through; NumberFormatException and any other failure set
		// status 400 and become BadRequestException.
		Statement stmt = null;
		ResultSet rs = null;
    	Map<String, String[]> parameters = new HashMap<String, String[]>(req.getParameterMap());
    	PaginationState pagingState = this.pagination.startPagination(req, PAGING);
    	List<String> bindVariables = sqldevRestService.getBindVariables(this.conn);
        resp.setContentType(ContentTypes.JSON.mediaType());
        try
        {
            Map<String, Object> combinedParams = new TreeMap<String, Object>();
        	String objectName = "";
        	parameters.remove("q"); // not interested in filter

            for (Iterator<String> itr = parameters.keySet().iterator(); itr.hasNext();){
                String name = itr.next();
                Object[] value = parameters.get(name);

                if (bindVariables != null && bindVariables.contains(name))
                    combinedParams.put(name, value[0]);
            }

            String query = getServiceGetObjectRowsFilterOffsetLimitQuery(req, sqldevRestService, rowStr, combinedParams);
            // By this point combinedParams also holds the filter values, and OWNER or NAME has
            // been removed when it was substituted into the SQL text.
            rs = executeQuery(this.conn, query, combinedParams);
            stmt = rs.getStatement();
            final Map<String, String> aliasMemberMap= getObjectAliasMemberMap(this.conn, objectName, MEMBER_LIST_TYPE.KEYS);

            // The key field names are the lowercase aliases from the KEYS lookup, in primary-key
            // order.
            final JDBCCollectionResource collection = this.jdbcResources.collection().keyFields(aliasMemberMap.keySet().toArray(new String[aliasMemberMap.size()])).build();
            // The collection resource writes the response body from rs using pagingState, and the
            // status is set to 200 afterwards.
            collection.generate(req, resp, rs, pagingState);
            resp.setStatus(HttpServletResponse.SC_OK);
        }catch (final ServletResponseException sre) {
           throw sre;
        } catch (final NumberFormatException nfe) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new BadRequestException(Reason.reason("request", SDWXMLDisplay.BAD_ROW_REASON));
        }catch (final Throwable ex) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new BadRequestException(ex, new Reason[0]);
        }
        finally
        {
        	// Clean up resources
           Closeables.close(rs, stmt);
        }
	}
	
	  // JSON Object display
	  protected void doGetServicesObject(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		  // Resolves the service from the :objecttype and :request segments under the "Oracle"
		  // connection type. It then hands the request, with :row (null on the list route), to
		  // serviceGetObjectRowsFilterOffsetLimit. When no template matched or no service is
		  // found, it writes a dataServicObject echo of the path values instead, still with status
		  // 200.
		  String matchObjectType = null;
		  String matchRequest = null;
		  String matchRow = null;
		  String sql = null;
		  resp.setContentType(ContentTypes.JSON.mediaType());
		  PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
		  if(matched!=null){ 
			  matchObjectType = matched.parameters(false).get("objecttype");
			  matchRequest = matched.parameters(false).get(SDWXMLDisplay.REQUEST);
			  matchRow = matched.parameters(false).get("row");
			  SDWXMLDisplayRestService sqldevRestService = SDWXMLRestRepository.getInstance().findRestService("Oracle", matchObjectType, matchRequest);
			  if(sqldevRestService!=null) {
				  serviceGetObjectRowsFilterOffsetLimit(req, resp, sqldevRestService, matchRow); 
				  return;
			  }
		  }
		  final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
			jw.startObject();
			try {
					jw.propertyName("dataServicObject");
					jw.startObject();
					try {
						jw.property("objecttype", matchObjectType);
						jw.property(SDWXMLDisplay.REQUEST, matchRequest);
						jw.property("sql", sql);
				      } finally {
				        jw.endObject();
				      }
				    } catch (final Throwable t) {
				      throw new ServletException(t);
				    } finally {
				      jw.endObject();
				    }
				    resp.setStatus(HttpServletResponse.SC_OK);
	  }

	  // Writes one service entry keyed by its id, holding the name, the bind variable names and a
	  // templated link. The link is the request URL with "debug/objects/metadata-catalog/"
	  // replaced by the service's data route, and whitespace in the type and name becomes
	  // underscores. Type "My Table" and name "Columns" with binds OWNER and NAME give
	  // .../objects/My_Table/browser/Columns/{?q,offset,limit,OWNER,NAME}. The name property
	  // itself is written as stored.
	  private void outService(final HttpServletRequest req, final JSONWriter jw, final SDWXMLDisplayRestService service){
		  String name = service.getName();
		  String objectType = service.getObjectType();
		  
          if(name!=null){
              name = name.trim().replaceAll("\\s", "_");
          }else{
              name = "null";
          }
          
          if(objectType!=null){
              objectType = objectType.trim().replaceAll("\\s", "_");
          }else{
              objectType = "null";
          }
          
		  jw.propertyName(service.getId());	
		  jw.startObject();
		  try {             
              // bindList starts the URI template's query part with q, offset and limit; each bind
              // name is appended after a comma, and the brace is closed after the loop.
              StringBuffer bindList = new StringBuffer("{?q,offset,limit");
			  jw.property("name",service.getName());
	          jw.propertyName("bindVariables");
	          jw.startArray();
	          try {           		
	        	  List<String> bindVariables = service.getBindVariables(this.conn);
	        	  if(bindVariables!=null){
		        	  for(String variable:bindVariables){
		        		  jw.value(variable); 
		        		  bindList.append(',');
		        		  bindList.append(variable);
		        	  }
	        	  }
	          } finally {
	        	  jw.endArray();
	          }
	          bindList.append('}');
	          jw.propertyName("links");
	          jw.startArray();
	          try {           		
	        	  jw.startObject();
	        	  try{
	        		  jw.property("rel", "service");
	        		  jw.propertyName("templated");
	        		  jw.value(Boolean.valueOf(true));
	        		  String href = req.getRequestURL().toString();
	        		  href = href.replace("debug/objects/metadata-catalog/", "objects/" + objectType + "/browser/" +  name + "/" + bindList);
		        	  jw.property("href", href);	
				} finally {
					jw.endObject();
				}
			} finally {
				jw.endArray();
			}
		} finally {
			jw.endObject();
		}
	  }
	  
	  // Writes the array for one object type from the "Oracle" viewers; the array is empty when
	  // that type, or the whole connection type, is absent. Only displays without a parent are
	  // written at this level.
	  private void outDisplays(final String rootPath, final JSONWriter jw, final String objType){
		  Map<String, Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>>> viewers = SDWXMLRestRepository.getInstance().getConntypeObjectViewers();
		  Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> oracleViewers = viewers.getOrDefault("Oracle", Collections.emptyMap());
		  
              jw.propertyName(objType);
              jw.startArray();

              try {
                  List<SDWXMLDisplayFactory.WebDisplayModel> displayList = oracleViewers.get(objType);
                  
                  if(displayList!=null){
                      for(Iterator<SDWXMLDisplayFactory.WebDisplayModel> iter = displayList.iterator();iter.hasNext();){
                          SDWXMLDisplayFactory.WebDisplayModel displayModel = iter.next();
                          if(displayModel.getParent()!=null) {// child displays are output as details of their parent
                          	continue;
                          }
                          outDisplayModel(rootPath, jw, displayModel);
                      }
                  }
              } finally {
                  jw.endArray();
              }
	  }

	  // The list route has no :type segment, so matchObjectType is null and every object type of
	  // the "Oracle" viewers is written, each as its own array property. The type route writes
	  // only the named type. The request URL serves both as the self link and as the base from
	  // which outDisplayModel derives each service link.
	  protected void doGetServiceDisplays(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
          PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
          String rootPath = req.getRequestURL().toString();
          String matchObjectType = matched.parameters(false).get("type");
		  Map<String, Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>>> viewers = SDWXMLRestRepository.getInstance().getConntypeObjectViewers();
		  Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> oracleViewers = viewers.getOrDefault("Oracle", Collections.emptyMap());
          
          resp.setContentType(ContentTypes.JSON.mediaType());
          final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
          jw.startObject();
          try {             
              if(matchObjectType==null){
                  for(Iterator<String> itr=oracleViewers.keySet().iterator();itr.hasNext();){
                      String objType = itr.next();
                      outDisplays(rootPath, jw, objType);
                  }                   
              }else{
                  outDisplays(rootPath, jw, matchObjectType);
              }
              
              jw.propertyName("links");
              jw.startArray();

              try {
                  jw.startObject();
                  try{
                      jw.property("rel", "self");
                      jw.property("href", rootPath);
                  } finally {
                      jw.endObject();
                  }
              } finally {
                  jw.endArray();
              }
          } catch (final Throwable t) {
              throw new ServletException(t);
          } finally {
              jw.endObject();
          }
          resp.setStatus(HttpServletResponse.SC_OK);
     }

	  // Writes one display: its name and object type with whitespace turned into underscores (null
	  // becomes "null"), enable when present, type and class, and style unless it equals "null"
	  // ignoring case. The link cuts rootPath at "/browsers/", which both display routes contain.
	  // For example, .../objects/browsers/TABLE with name "Col List" and bind OWNER becomes
	  // .../objects/TABLE/browser/Col_List/{?q,offset,limit,OWNER}. Children are written
	  // recursively under details with the same rootPath.
	  private void outDisplayModel(final String rootPath, final JSONWriter jw, final SDWXMLDisplayFactory.WebDisplayModel displayModel){
		  jw.startObject();
		  try {             
              String name = displayModel.getName();
              String objectType = displayModel.getObjectType();
              if(name!=null){
                  name = name.trim().replaceAll("\\s", "_");
              }else{
                  name = "null";
              }
              
              if(objectType!=null){
                  objectType = objectType.trim().replaceAll("\\s", "_");
              }else{
                  objectType = "null";
              }
              
			  jw.property("name",name);	
              if(displayModel.getEnable()!=null ){
                  jw.propertyName("enable");
                  jw.value(displayModel.getEnable()); 
              } 
			  jw.property("type", displayModel.getType());	
			  jw.property("class", displayModel.getClazz());
              String style = displayModel.getStyle();
              if(style!=null){
            	  style = style.trim();
            	  if(!style.equalsIgnoreCase("null")){
            		  jw.property("style", style);
            	  }
              }
              Map<String, String> customValuesList = displayModel.getExtValues();

              if(customValuesList!=null && customValuesList.size()>0){
                  jw.propertyName("customValues");
                  jw.startObject();
                  try{
                      for(String customValueName:customValuesList.keySet()){
                          String customValue = customValuesList.get(customValueName);
                          // Blank custom values are left out, and the written values are trimmed.
                          if(customValue!=null && customValue.trim().length()>0){
                              jw.property(customValueName, customValue.trim());
                          }
                      }
                  }finally{
                      jw.endObject(); 
                  }
              }
              String[] bindNames = displayModel.getBindNames();
              StringBuffer bindList = new StringBuffer("{?q,offset,limit");
              if(bindNames!=null && bindNames.length>0){
                  jw.propertyName("binds");
                  jw.startArray();
                  try{
                      for(String bindName:bindNames){
                          jw.value(bindName); 
                          bindList.append(',');
                          bindList.append(bindName);
                      }
                  }finally{
                      jw.endArray(); 
                  }
              }
              bindList.append('}');
              jw.propertyName("links");
			  jw.startArray();
			  try {           		
		        	  jw.startObject();
		        	  try{
		        		  jw.property("rel", "service"); 
		        		  jw.propertyName("templated");
		        		  jw.value(Boolean.valueOf(true));
		        		  jw.property("href",
		                        rootPath.substring(0, rootPath.indexOf("/browsers/"))
		                        + "/" + objectType + "/browser/" + name + "/"  + bindList);
					}finally{
						jw.endObject();
					}
			  } finally {
				  jw.endArray();
			  }
		      List<SDWXMLDisplayFactory.WebDisplayModel> details = displayModel.getChildren();
		      if(details!=null && details.size()>0){
                  jw.propertyName("details");
                  jw.startArray();
                  try{
                      for(SDWXMLDisplayFactory.WebDisplayModel detail:details){
                      	outDisplayModel(rootPath, jw, detail);
                      }
                  }finally{
                      jw.endArray(); 
                  }
		      }
		} finally {
			jw.endObject();
		}
	  }

	  // Writes a debug catalog of every "Oracle" browser service: one property per object type, in
	  // the map's key order, holding a services object that outService fills, followed by a self
	  // link to the request URL. The service links are built by rewriting this route's URL, so
	  // they depend on the request path containing debug/objects/metadata-catalog/.
	  protected void doGetServicesObjectMetadataCatalog(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		  Map<String, List<SDWXMLDisplayRestService>> sqldevRestServices = SDWXMLRestRepository.getInstance().findRestServices("Oracle");
		  resp.setContentType(ContentTypes.JSON.mediaType());
		  final JSONWriter jw = this.json.jsonWriter(resp.getWriter());
		  jw.startObject();
		  try {
			  for(String objectType: sqldevRestServices.keySet()){
				  jw.propertyName(objectType);
				  jw.startObject();
				  try {
					  List<SDWXMLDisplayRestService> services = sqldevRestServices.get(objectType);
					  jw.propertyName("services");
					  jw.startObject();
					  try {
						  for(SDWXMLDisplayRestService service: services){
							  outService(req, jw, service);
						  }
					  } finally {
						  jw.endObject();
					  }
				      } finally {
				        jw.endObject();
				      }
				  }
				  jw.propertyName("links");
				  jw.startArray();
			  try {
				  jw.startObject();
				  try {
					  jw.property("rel", "self");
					  jw.property("href", req.getRequestURL().toString());
				  } finally {
					  jw.endObject();
				  }
			      } finally {
			        jw.endArray();
			      }
		      
			    } catch (final Throwable t) {
				      throw new ServletException(t);
				    } finally {
				      jw.endObject();
				    }
				    resp.setStatus(HttpServletResponse.SC_OK);
	  }

	   private void doGetServiceMetadataCatalog(final HttpServletRequest request,
	           final HttpServletResponse response) throws ServletException, IOException {
	       // Describes a browser service's columns without reading any data. It builds the same
	       // paged, filtered SQL as the data route and wraps it in SELECT * FROM (...) WHERE (1 =
	       // 0), so the query returns no rows but still exposes its column metadata. It then
	       // writes the service name, primarykey, the members with aliased names and database type
	       // names, and two links. When no template matched or no service is found, it returns
	       // without writing a body.
	       final List<String> primaryKeys = new ArrayList<String>();
	       final Map<String, String> members = new LinkedHashMap<String, String>();
	       final Map<String,String> memberAliasing = new HashMap<String, String>();
	       Map<String, Object> combinedParams  = new HashMap<String, Object>();
			String matchObjectType = null;
			String matchRequest = null;
			String matchRow = null;
		    String query = null;
			ResultSet rs = null;
			Statement stmt = null;
	        ResultSetMetaData rsmd = null;
	        String reqPathInfo = request.getPathInfo();
		  response.setContentType(ContentTypes.JSON.mediaType());
		  PathTemplateMatch matched = this.pathTemplates.matchedTemplate(request);
		  if(matched!=null){
			  matchObjectType = matched.parameters(false).get("objecttype");
			  matchRequest = matched.parameters(false).get(SDWXMLDisplay.REQUEST);
			  matchRow = matched.parameters(false).get("row");
			  SDWXMLDisplayRestService sqldevRestService = SDWXMLRestRepository.getInstance().findRestService("Oracle", matchObjectType, matchRequest);
			  if(sqldevRestService!=null) { // we have a service
		              List<String> binds = sqldevRestService.getBindVariables(this.conn);
		              int bindsSize = combinedParams.size();

		              // Running the full query builder makes the metadata match the data route,
		              // including filter binds from q and the "$RNUM$" column added by paging.
		              query = getServiceGetObjectRowsFilterOffsetLimitQuery(request, sqldevRestService, matchRow, combinedParams);
		              
		              // Remove OWNER/NAME if not needed
		      	    	String baseQuery = sqldevRestService.getSQL(this.conn);
		                // When NAME and OWNER were substituted into {0} and {1}, they are dropped
		                // from the bind list unless the SQL still refers to :OWNER or :NAME,
		                // matching what the query builder did to combinedParams.
		                if (binds.contains("NAME") && binds.contains("OWNER") && baseQuery.contains("{0}") && baseQuery.contains("{1}"))
		                {
		                    if (baseQuery.contains(":OWNER") == false)
		                        binds.remove("OWNER");
		                    if (baseQuery.contains(":NAME") == false)
		                        binds.remove("NAME");
		                }

		              
		              // Add any bind variables that were null to the bind variable list
		              for (String bindVariable : binds)
		              {
		                  // Each remaining bind name gets an entry, null when the request did not
		                  // supply it, so executeQuery binds every placeholder and the describes
		                  // link lists every bind.
		                  if (combinedParams.containsKey(bindVariable) == false)
		                      combinedParams.put(bindVariable, null);
		              }

		              // Only return metadata
		              query = "SELECT * FROM (" + query + ") WHERE (1 = 0)";

	       		try {
                   rs = executeQuery(this.conn, query, combinedParams);
                   stmt = rs.getStatement();
                   rsmd = rs.getMetaData();
		               // Each column other than "$RNUM$" goes into memberAliasing with a null
		               // alias for the generator to fill, and into members with its database type
		               // name, in column order.
		               for (int column = 1; column <= rsmd.getColumnCount(); column++) {
		                   final String name = rsmd.getColumnName(column);
		                   if(!"$RNUM$".equals(name)){ // ignore the RNUM column
		                       memberAliasing.put(name, null);
		                       final String typeName = rsmd.getColumnTypeName(column);
		                       
		                       members.put(name, typeName);
		                   }
		               }
		           	// Column names are mapped to aliases by the generator's NAME2ALIASING rule;
		           	// the members and primary keys are written under these aliases.
		           	final Map<String, String> aliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, memberAliasing);

		       		  final UriRequest uri = UriRequest.uriRequest(request);
		       		  // On both metadata templates the path info starts with /metadata-catalog.
		       		  // Stripping it gives the data route's path for the describes link, and the
		       		  // canonical link puts the prefix back.
		       		  final String path = reqPathInfo.substring("/metadata-catalog".length());
		       		  final boolean isItem = false;
		       		  response.setContentType(ContentTypes.JSON.mediaType());
		       		  final JSONWriter json = this.json.jsonWriter(response.getWriter());
		       		  json.startObject();

		       		  json.property("name", sqldevRestService.getName());
		       		  json.propertyName("primarykey");
		       		  json.startArray();
		       		  for (final String primaryKey : primaryKeys) {
		       			  json.value(AliasingGenerator.getAlias(aliasing, primaryKey));
		       		  }
		       		  json.endArray();
		       		  json.propertyName("members");
		       		  json.startArray();
		       		  for (final Map.Entry<String, String> member : members.entrySet()) {
		       			  json.startObject();
		       			  json.property("name", AliasingGenerator.getAlias(aliasing, member.getKey()));
		       			  json.property("type", member.getValue());
		       			  json.endObject();
		       		  }
		       		  json.endArray();
		       		  json.propertyName("links");
		       		  json.startArray();
		       		  json.startObject();
		       		  json.property("rel", "canonical");
		       		  json.property("href", uri.resolveLocation("^/metadata-catalog" + path));
		       		  json.endObject();
		       		  json.startObject();
		       		  json.property("rel", "describes");
		                  json.propertyName("templated");
		                  json.value(Boolean.valueOf(true));
		                  // populate bind variables
		                  StringBuffer bindVariables = new StringBuffer();
			       		  // The bind names follow HashMap iteration order, so their order in the
			       		  // templated href is not fixed by this code; a typical result is
			       		  // {?q,offset,limit,OWNER}.
			       		  for (String key : combinedParams.keySet()) {
			       			  bindVariables.append(',');
			       			  bindVariables.append(key);
			       		  }
		       		  json.property("href", uri.resolveLocation("^"+ path) + "{?q,offset,limit" + bindVariables + "}");
		       		  json.endObject();
		       		  json.endArray();
		              json.endObject();
		       		  json.flush();
		       			// Returning inside the try still runs the finally block, which closes the
		       			// result set and statement.
		       			return;
		       		} catch (final SQLException sqle) {
		       			// A SQLException from running or describing the query becomes
		       			// BadRequestException; other exceptions propagate unchanged.
		       			throw new BadRequestException(sqle, new Reason[0]);
		       		} finally {
		       			Closeables.close(rs, stmt);
		       		}
		          }
			  
		  }
	  }

  // Builds a Swagger 2.0 document from the "Oracle" display models: a header, one path per display
  // under paths, and fixed definitions. initialise and postProcess open and close the root object
  // and are protected, so a subclass can change what wraps the document.
  static class GenerateSwaggerJSONFromRepository {
      public void generate(JSONWriter jw) {
          // Reads the displays from the repository singleton at call time, so the document
          // reflects its current contents.
          Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> services = SDWXMLRestRepository.getInstance().getObjectViewers("Oracle");
          generateSwagger(jw, services);
      }

      protected void initialise(JSONWriter jw) {
          jw.startObject();
      }

      protected void postProcess(JSONWriter jw) {
          jw.endObject();
      }

      /**
       * postProcess runs in finally, so the root object is closed even if writing a path fails.
       * Every display in each object type's list gets a path, and nestPrefix is passed as null.
       */
      private void generateSwagger(JSONWriter jw, Map<String, List<SDWXMLDisplayFactory.WebDisplayModel>> displays) {
          
          initialise(jw);
          try {
              generateHeader(jw);
              jw.propertyName("paths");
              jw.startObject();
              try {
                  for (String objectType : displays.keySet()) {
                      List<SDWXMLDisplayFactory.WebDisplayModel> objectServices = displays.get(objectType);
                      
                      for (Iterator<SDWXMLDisplayFactory.WebDisplayModel> itr = objectServices.iterator(); itr.hasNext();) {
                          SDWXMLDisplayFactory.WebDisplayModel service = itr.next();
                          generateDisplayPath(jw, objectType, service, null);
                      }
                  }
              } finally {
                  jw.endObject();
              }
              generateDefinitions(jw);
          } finally {
          postProcess(jw);
          }
      }

      /**
       * Writes Swagger version 2.0 and a fixed info object with version and title, as the first
       * properties of the root object.
       */
      private static void generateHeader(JSONWriter jw) {
          jw.property("swagger", "2.0");
          jw.propertyName("info");
          jw.startObject();
          try
          {
              jw.property("version", "0.0.1");
              jw.property("title", "SQLDeveloper Browser Rest Calls");
          }
          finally {
              jw.endObject();
          }
      }
      
      /**
       * The RestResponse, Link and RestObject definitions are the targets of the
       * "#/definitions/..." references written here and in each path's 200 response, so renaming a
       * definition means renaming its references.
       */
      private static void generateDefinitions(JSONWriter jw) {
          jw.propertyName("definitions");
          jw.startObject();
          try {
              // "RestResponse"
              jw.propertyName("RestResponse");
              jw.startObject();
              try
              {
                  jw.property("type", "object");
                  jw.propertyName("properties");
                  jw.startObject();
                  try
                  {
                      // "items":{"type":"array","description":"Array of items","items":{"$ref":"#/definitions/RestObject"}},
                      jw.propertyName("items");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "array");
                          jw.property("description", "Array of items");
                          jw.propertyName("items");
                          jw.startObject();
                          try
                          {
                              jw.property("$ref", "#/definitions/RestObject");
                          }
                          finally {
                              jw.endObject();
                          }
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      // "hasMore":{"type":"boolean","description":"Flag indicating more items available"},
                      jw.propertyName("hasMore");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "boolean");
                          jw.property("description", "Flag indicating more items available");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      // "limit":{"type":"number","description":"Number of items available."},
                      jw.propertyName("limit");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "number");
                          jw.property("description", "Number of items available.");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      // "offset":{"type":"number","description":"offset of items."},
                      jw.propertyName("offset");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "number");
                          jw.property("description", "offset of items.");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      // "count":{"type":"number"}
                      jw.propertyName("count");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "number");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      // "links":{"type":"array","description":"array of navigation links","items":{"$ref":"#/definitions/Link"}}
                      jw.propertyName("links");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "array");
                          jw.property("description", "array of navigation links");
                          jw.propertyName("items");
                          jw.startObject();
                          try
                          {
                              jw.property("$ref", "#/definitions/Link");
                          }
                          finally {
                              jw.endObject();
                          }
                      }
                      finally {
                          jw.endObject();
                      }
                  }
                  finally {
                      jw.endObject();
                  }
              }
              finally {
                  jw.endObject();
              }
              
              // "Link":{"type":"object","properties":{"rel":{"type":"string"},"href":{"type":"string"}}},
              jw.propertyName("Link");
              jw.startObject();
              try
              {
                  jw.property("type", "object");
                  jw.propertyName("properties");
                  jw.startObject();
                  try
                  {
                      jw.propertyName("rel");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "string");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      jw.propertyName("href");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "string");
                      }
                      finally {
                          jw.endObject();
                      }
                  }
                  finally {
                      jw.endObject();
                  }
              }
              finally {
                  jw.endObject();
              }
              
              // "RestObject":{"type":"object","properties":{"value1":{"type":"string"},"value2":{"type":"string"},"value3":{"type":"string"}}}
              jw.propertyName("RestObject");
              jw.startObject();
              try
              {
                  jw.property("type", "object");
                  jw.propertyName("properties");
                  jw.startObject();
                  try
                  {
                      jw.propertyName("value1");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "string");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      jw.propertyName("value2");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "string");
                      }
                      finally {
                          jw.endObject();
                      }
                      
                      jw.propertyName("value3");
                      jw.startObject();
                      try
                      {
                          jw.property("type", "string");
                      }
                      finally {
                          jw.endObject();
                      }
                  }
                  finally {
                      jw.endObject();
                  }
              }
              finally {
                  jw.endObject();
              }

          } finally {
              jw.endObject();
          }
      }

      /**
       * Writes one GET path keyed /ords/{schema}/_sdw/services/objects/<type>/browser/<name>/,
       * with whitespace in type and name replaced by underscores. The description says "Java class
       * based" when an editor class is set, using the display's own object type, and "XML based"
       * otherwise, using the map key; the XML file is appended when known. The 200 response refers
       * to RestResponse.
       */
      private void generateDisplayPath(JSONWriter jw, String objectType, SDWXMLDisplayFactory.WebDisplayModel display, String nestPrefix) {
		  String name = display.getName();
          if(name!=null){
              name = name.trim();
          }else{
              name = "null";
          }
          
          String editorClass = display.getEditorClass();
          String viewerEditor = display.getType();
		  String description = "";
          
              jw.propertyName("/ords/{schema}/_sdw/services/objects/" + objectType.replaceAll("\\s", "_") + "/browser/" + name.replaceAll("\\s", "_") + "/");
              jw.startObject();
              try {
                  jw.propertyName("get");
                  jw.startObject();
                  try {
                      if (editorClass != null) {
                    		  String objectTypeValue = display.getObjectType();
						  description = "Java class based " + viewerEditor + " for " + objectTypeValue + "." + name + "\nimplementing class " + editorClass.trim();
                      } else {
						  description = "XML based " + viewerEditor + " for " + objectType + "." + name;
              		}
					  description += "\nGets the browser data for the " + objectType + " " + name + " " + viewerEditor;
					  if(display.getXmlFile()!=null){
						  description += "\n" + display.getXmlFile();
              		}
                      jw.property("description", description);
					  // Bind names
					  String [] bindNames = display.getBindNames();
                      jw.propertyName("parameters");
                      jw.startArray();
                      try {
                          jw.startObject();
                          try {
                              jw.property("name", "schema");
                              jw.property("in", "path");
                              jw.propertyName("required");
                              jw.value(Boolean.valueOf(true));
                              jw.property("type", "string");
                          } finally {
                              jw.endObject();
                          }
                          // Each bind name becomes a required query string parameter, so
                          // getBindNames must not return null here; a display with an empty array
                          // gets only the schema parameter.
                          for (final String bindName : bindNames) {
                              jw.startObject();
                              try {
                                  jw.property("name", bindName);
                                  jw.property("in", "query");
                                  jw.propertyName("required");
                                  jw.value(Boolean.valueOf(true));
                                  jw.property("type", "string");
                              } finally {
                                  jw.endObject();
                              }
                          }
                      } finally {
                          jw.endArray();
                      }

                      jw.propertyName("responses");
                      jw.startObject();
                      try {
                          jw.propertyName("200");
                          jw.startObject();
                          try {
                              jw.property("description", "An array of " + objectType.replaceAll("\\s", "_") + " " + name);
                              jw.propertyName("schema");
                              jw.startObject();
                              try {
                                  jw.property("$ref", "#/definitions/RestResponse");
                              } finally {
                                  jw.endObject();
                              }
                          } finally {
                              jw.endObject();
                          }
                      } finally {
                          jw.endObject();
                      }
                  } finally {
                      jw.endObject();
                  }
              } finally {
                  jw.endObject();
              }
		  }
  }
	
}
