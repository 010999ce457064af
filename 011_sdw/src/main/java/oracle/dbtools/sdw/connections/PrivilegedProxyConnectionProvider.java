/*
 * Connects to a database over the thin driver by host, port and service name, and optionally
 * appends `as sysdba` to the user. It then opens a proxy session on that same connection object.
 * `main` drives a fixed order: connect, print the session context (proxy user, current user,
 * session user, DBA flag), open the proxy session, and print the context again to show the change.
 * Finally it calls `shutdownDB`, which runs a short SQL script through the script runner and
 * prints the captured output.
 */
package oracle.dbtools.sdw.connections;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleConnection;

public class PrivilegedProxyConnectionProvider  {
	private  Connection createJDBCConnection(String host, String port, String serviceName, String user, String pass,
			Boolean isDBA) {
		OracleConnection conn = null;

		Properties props = new Properties();
		String userString = null;
		// The URL uses the host:port/service form; for example, `localhost`, `1521`, `orclords`
		// gives `jdbc:oracle:thin:@localhost:1521/orclords`.
		String url = "jdbc:oracle:thin:@" + host + ":" + port + "/" + serviceName;
		if (user != null) {
			userString = user;
			// `isDBA` is unboxed here, so it must be non-null whenever `user` is non-null, or a
			// NullPointerException is thrown.
			if (isDBA){
				// For example, user `SCOTT` with `isDBA` true connects as `SCOTT as sysdba`.
				userString = userString + " as sysdba";
			}
			props.put("user", userString);
		}
		if (pass != null) {
			props.put("password", pass);
		}
		try {
			// The connection is opened with the user string and password as separate arguments.
			conn = (OracleConnection) DriverManager.getConnection(url,userString,pass);
			conn.setAutoCommit(false);
			try (PreparedStatement probe = conn.prepareStatement("select 1 from dual")) {
				probe.execute();
			}
			return conn;
		} catch (SQLException e) {
			Closeables.close(conn);
			// Any SQL failure is wrapped as an unchecked IllegalStateException after closing
			// whatever connection was opened.
			throw new IllegalStateException(e);
		}

	}
	/**
	 * Switches the existing connection to a proxy session for the fixed user name `proxy_user` and
	 * returns the same connection object; a failure inside `openProxySession` propagates before
	 * the close-on-error block is reached.
	 */
	private Connection getProxyPrivileged(OracleConnection conn) throws Exception  {
	Properties props=new Properties();
		
		props.put("PROXY_USER_NAME", "proxy_user");	
		conn.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, props);
	
		try {
			conn.setAutoCommit(false);
			try (PreparedStatement probe = conn.prepareStatement("select 1 from dual")) {
				probe.execute();
			}
			return conn;
		}catch( SQLException e) {
			Closeables.close(conn);
			throw new IllegalStateException(e);
		}
				
	}
	public static void main(String[] args) throws Exception {
		PrivilegedProxyConnectionProvider p = new PrivilegedProxyConnectionProvider();
		OracleConnection conn = (OracleConnection) p.createJDBCConnection("localhost", "1521","orclords","ORDS_PUBLIC_USER","<password>", false);
		try {
			ResultSet rs = conn.createStatement().executeQuery("select sys_context('USERENV','PROXY_USER'),  sys_context('USERENV','CURRENT_USER'),  sys_context('USERENV','SESSION_USER'),  sys_context('USERENV','ISDBA') from dual");
			while(rs.next()) {
				System.out.println("-----Start----");
				System.out.println("Proxied user is: "+ rs.getString(1));
				System.out.println("current user is: "+ rs.getString(2));
				System.out.println("session user is: "+ rs.getString(3));
				System.out.println("is DBA: "+ rs.getString(4));
				System.out.println("------End-----");
			}
		}catch( SQLException e) {
			Closeables.close(conn);
			throw new IllegalStateException(e);
		}
		// The return value is ignored because it is the same connection, so the next query already
		// runs in the proxy session.
		p.getProxyPrivileged(conn);
		try {
			ResultSet rs = conn.createStatement().executeQuery("select sys_context('USERENV','PROXY_USER'),  sys_context('USERENV','CURRENT_USER'),  sys_context('USERENV','SESSION_USER'),  sys_context('USERENV','ISDBA') from dual");
			while(rs.next()) {
				System.out.println("-----Start----");
				System.out.println("Proxied user is: "+ rs.getString(1));
				System.out.println("current user is: "+ rs.getString(2));
				System.out.println("session user is: "+ rs.getString(3));
				System.out.println("is DBA: "+ rs.getString(4));
				System.out.println("------End-----");
			}
			// The shutdown runs only after the second context query succeeds.
			p.shutdownDB(conn);	
		}catch( SQLException e) {
			Closeables.close(conn);
			throw new IllegalStateException(e);
		}
	}
	/**
	 * Parses two statements from one script string and runs them in order on the given connection.
	 * All script output goes to an in-memory buffer and is printed once at the end.
	 */
	public void shutdownDB( OracleConnection conn) throws IOException {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		initScriptContext(ctx);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream os = new BufferedOutputStream(bos);
		ScriptRunner r = new ScriptRunner(conn, os, ctx);
		ScriptParser parsedStmts= getScriptParser("select * from ORDS_METADATA.ORDS_SCHEMAS;\n shutdown immediate;");
		  ISQLCommand cmd;
		  // `next()` returns null once the script has no more commands, which ends the loop.
		  for( cmd = parsedStmts.next(); cmd!=null; cmd = parsedStmts.next() ) {
				r.run(cmd);
			}
			// Flushes the buffered stream so that bytes still held in its buffer reach `bos`
			// before `bos` is read.
			os.flush();
			System.out.println(Text.toString(bos.toByteArray()));
	}
	private ScriptParser getScriptParser(String statementText) throws IOException{
		// The statement text is encoded as UTF-8 into a byte stream because the parser reads from
		// an InputStream.
		InputStream in = new ByteArrayInputStream(statementText.getBytes(StandardCharsets.UTF_8));
		return new ScriptParser(in);
	}
	/**
	 * Turns off verify echo and substitution-variable processing on this context; the output
	 * encoding is set through a static call, so it is not limited to this context.
	 */
	private void initScriptContext(ScriptRunnerContext scriptCtx) {
		scriptCtx.setSqlError(4);
		ScriptRunnerContext.setOutputEncoding("UTF-8");
		scriptCtx.setVerify(false);
		scriptCtx.setSubstitutionOn(false);
	}
}
