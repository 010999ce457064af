// Stand-in for the Oracle JDBC driver (outside code): the Oracle connection interface, with the members the project calls.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A connection with the Oracle extensions the project uses.
 */
public interface OracleConnection extends Connection {

	/**
	 * Proxy type: the proxy session is for the user named by the property {@code PROXY_USER_NAME}.
	 */
	int PROXYTYPE_USER_NAME = 1;

	/**
	 * Opens a proxy session on this connection: later statements run as the proxy user.
	 */
	void openProxySession(int type, Properties prop) throws SQLException;
}
