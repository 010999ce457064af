/*
 * Provides the sdw-installer command. It connects to a database as a sysdba user, checks whether
 * the session sits in the CDB root container, and runs the SDW install scripts read from
 * class-loader resources into a target schema. execute drives the flow: it reads the arguments,
 * opens the connection and calls isCDB. It then fills the property map with defaults from
 * createProperties and overwrites some of them. Finally it loads the scripts through SDWScriptXML,
 * runs them with Runner, and closes the connection even when a step throws.
 */
package oracle.dbtools.sdw.installer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.installer.Runner;
import oracle.dbtools.installer.Scripts;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.jdbc.OracleConnection;

/**
 * Declares one optional schema option and five positional arguments. Their names match the keys
 * execute reads from the values map, and each description id is a key in SDWInstallMessages.
 */
@Provides
@Command(name = "sdw-installer", 
description = @TranslatableText(type = SDWInstallMessages.class, id = "DESCRIPTION"), 
documented = false,
options = {
		@Option(name = "schema", hasArgument = true, description = @TranslatableText(type = SDWInstallMessages.class, id = "SCHEMA")) },
		arguments = { 
		@Argument(name = "host", description = @TranslatableText(type = SDWInstallMessages.class, id = "HOST")),
		@Argument(name = "port", description = @TranslatableText(type = SDWInstallMessages.class, id = "PORT")), 
		@Argument(name = "service_name", description = @TranslatableText(type = SDWInstallMessages.class, id = "SERVICE_NAME")), 
		@Argument(name = "sys_user", description = @TranslatableText(type = SDWInstallMessages.class, id = "SYS_USER")), 
		@Argument(name = "sys_password", description = @TranslatableText(type = SDWInstallMessages.class, id = "SYS_PASSWORD")) 
		}
)

public class SDWInstaller implements CommandProvider
{
	// Class-loader resources from which the install XML and its scripts are read.
	private final ClassLoaderResources resources;
	
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String SERVICE_NAME = "service_name";
	private static final String SYS_USER = "sys_user";
	private static final String SYS_PASSWORD = "sys_password";
	private static final String SCHEMA = "schema";
	
	private static final String DEFAULT_SCHEMA = "SDW";
	
	@Inject
	public SDWInstaller(@Named(value = "war") File war,ClassLoaderResources classLoaderResources)
	{
		this.resources = classLoaderResources;
	}

	public void execute(Map<String, Object> values) throws Exception
	{
		String host = (String) values.get(HOST);
		String port = (String) values.get(PORT);
		String serviceName = (String) values.get(SERVICE_NAME);
		String sysUser  = (String) values.get(SYS_USER);
		String sysPassword  = (String) values.get(SYS_PASSWORD);
		String schema = (String) values.get(SCHEMA);
		
		// Without the option the schema is SDW, so the properties become SDW and sdw.
		if(schema == null){
			schema = SDWInstaller.DEFAULT_SCHEMA;
		}
		
		// The final true appends as sysdba to the user name. Connection errors reach the caller as
		// IllegalStateException.
		Connection conn = createJDBCConnection(host, port, serviceName, sysUser, sysPassword.toString(), true);
		
		try {
			Boolean isCDBInstall = isCDB(conn);
		
			Map<String, String> props = new HashMap<String, String>();
			// The defaults go in first so the puts below replace schema.name, schema.alias and
			// cdb.install. The two tablespace entries keep their default values.
			createProperties(props);

			// A schema argument of Hr gives schema.name HR and schema.alias hr. cdb.install
			// becomes TRUE or FALSE.
			props.put("schema.name", schema.toUpperCase());
			props.put("schema.alias", schema.toLowerCase());
			props.put("cdb.install", isCDBInstall.toString().toUpperCase());
			props.put("sys.user", sysUser.toUpperCase());
		
			LOG.info("CDB install: " + isCDBInstall);
		
			Scripts scripts = SDWScriptXML.getSDWInstallScripts(resources,props);
			// Scripts run on this one connection, whose auto-commit was switched off when it was
			// opened.
			Runner.executeScriptsFromJar(resources, conn, scripts);
		} finally {
			// The connection is closed whether the scripts succeed or throw. The success lines
			// below are logged only when nothing threw.
			Closeables.close(conn);
		}

		LOG.info("Successfully installed SQL Developer Web sample schema and ORDS objects in");
		LOG.info("schema " + schema.toUpperCase());
		LOG.info("pattern " + schema.toLowerCase());
	}

	// Holds what getSchemaDetails finds for one schema: whether the user exists, whether an ORDS
	// schema row maps it, and that row's URL pattern and status.
	class Schema {
		public Schema(String schemaName, Boolean existsInDB, Boolean existsInORDS, String pattern, String ordsStatus){
			this.existsInDB = existsInDB;
			this.existsInORDS = existsInORDS;
			this.ordsStatus = ordsStatus;
			this.ordsPattern = pattern;
			this.schemaName = schemaName;
		}
		
		public Boolean schemaExistsInDB(){
			return this.existsInDB;
		}
		
		public Boolean schemaExistsInORDS(){
			return this.existsInORDS;
		}
		
		public String getORDSPattern(){
			return this.ordsPattern;
		}
		
		public String getORDSStatus(){
			return this.ordsStatus;
		}
		
		public String getName(){
			return this.schemaName;
		}
		
		private final Boolean existsInDB;
		private final Boolean existsInORDS;
		private final String ordsStatus;
		private final String ordsPattern;
		private final String schemaName;
	}

	// Runs up to two queries. It first counts matching users in all_users, and only if one exists
	// it joins the ORDS_METADATA schemas to their URL mappings. The first joined row sets enabled,
	// pattern and status. A null schema returns null. Otherwise the name is upper-cased for both
	// lookups and for the result, and empty strings remain when no mapping row exists.
	private Schema getSchemaDetails(Connection conn, String schema) throws SQLException{
		Boolean existsInDB = false;
		Boolean enabled = false;
		String pattern = "";
		String status = "";
		
		if(schema == null){
			return null;
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			stmt = conn.prepareStatement("select count(1) from all_users where username = ?");
			stmt.setString(1, schema.toUpperCase());
			rs = stmt.executeQuery();
			
			if(rs.next()){
				Integer numberofSchemas = rs.getInt(1);
				if(numberofSchemas.intValue() > 0){
					existsInDB = true;
				}
			}
			
		}
		catch(SQLException e){
			LOG.severe("Failing to determine if the schema belongs to the Database.");
			// The SQLException is rethrown unchanged after the finally block has closed the
			// statement and result set.
			throw e;
		}
		finally{
			Closeables.close(stmt,rs);
		}
		
		if(existsInDB){
			try{
				stmt = conn.prepareStatement("select s.parsing_schema, m.pattern, s.status from ORDS_METADATA.ords_schemas s, ORDS_METADATA.ords_url_mappings m where s.url_mapping_id = m.id and s.parsing_schema = ?");
				stmt.setString(1, schema.toUpperCase());
				rs = stmt.executeQuery();
				
				if(rs.next()){
					enabled = true;
					pattern = rs.getString(2);
					status = rs.getString(3);
				}
			}
			catch(SQLException e){
				LOG.severe("Failing to determine if the schema is ORDS enabled.");
				throw e;
			}
			finally{
				Closeables.close(stmt,rs);
			}
		}
		
		return new Schema(schema.toUpperCase(), existsInDB, enabled, pattern, status);
	}
	
	private void createProperties(Map<String, String> props){
		props.put("schema.name",SDWInstaller.DEFAULT_SCHEMA);
		props.put("schema.alias","SDW");
		props.put("cdb.install","false");
		props.put("schema.tablespace.default","-DEFAULT");
		props.put("schema.tablespace.temp","-DEFAULT");
	}
	
	// Reads the instance version and keeps the number before the first dot, so 19.0.0.0.0 gives
	// 19. Only versions 12 and up are asked for the container name, and true means the session is
	// in CDB$ROOT. A null version leaves 0, which gives false.
	private Boolean isCDB(Connection conn) throws SQLException{
		Boolean result = false;
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Integer dbMajorVersion = 0;

		LOG.info("Determining DB version...");
		// Obtain the DB version
		try{
			stmt = conn.prepareStatement("select version from v$instance");
			rs = stmt.executeQuery();

			if(rs.next()){
				String rawVersion = rs.getString(1);
				if(rawVersion != null){
					String tokens[] = rawVersion.split("\\.");
					// A version whose first part is not numeric throws NumberFormatException here,
					// which the SQLException handler does not catch.
					dbMajorVersion = Integer.parseInt(tokens[0]);
				}
			}	
		}
		catch(SQLException e){
			LOG.severe("Error when trying to retrieve the DB version");
			throw e;
		}
		finally{
			Closeables.close(stmt, rs);
		}
		
		if(dbMajorVersion.intValue() >= 12){
			try{
				stmt = conn.prepareStatement("select SYS_CONTEXT(\'USERENV\', \'CON_NAME\') NAME FROM DUAL");
				rs = stmt.executeQuery();

				if(rs.next()){
					String container = rs.getString(1);
					if("CDB$ROOT".equals(container)){
						result = true;
					}
				}	
			}
			catch(SQLException e){
				LOG.severe("Error when trying to retrieve the DB version");
				throw e;
			}
			finally{
				Closeables.close(stmt, rs);
			}
		}
		
		LOG.info("DB version " + dbMajorVersion);
		
		return result;
	}
	// Builds a thin URL of the form host:port/serviceName, for example db:1521/orclpdb. It
	// connects with the user name, suffixed with as sysdba when isDBA is true, and with the
	// password.
	private Connection createJDBCConnection(String host, String port, String serviceName, String user,
			String pass, Boolean isDBA) 
		{
			OracleConnection conn = null;
			Properties props = new Properties();

			String userString = null;
			
			String url = "jdbc:oracle:thin:@" + host +":"+ port + "/" + serviceName;
			
			if (user != null) {
				userString = user;
				if (isDBA) {
					userString += " as sysdba";
				}
				props.put("user", userString);
			}

			if (pass != null) {
				props.put("password", pass);
			}
			
			try {
				conn = (OracleConnection) DriverManager.getConnection(url, userString, pass);
				// With auto-commit off, changes made on this connection are not committed after
				// each statement.
				conn.setAutoCommit(false);
				// A trial query proves the session works before the connection is returned. A
				// failure closes the connection and is wrapped in IllegalStateException.
				try (PreparedStatement trial = conn.prepareStatement("select 1 from dual")) {
					trial.execute();
				}
			} catch (SQLException e) {
				Closeables.close(conn);
				throw new IllegalStateException(e);
			}

			return conn;
		}

	private static final Log LOG = Log.get(SDWInstaller.class);
}
