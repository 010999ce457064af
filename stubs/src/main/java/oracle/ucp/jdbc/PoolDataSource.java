// Stand-in for the Universal Connection Pool (outside code): the pool-enabled data source, with the members the project calls.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.ucp.ConnectionLabelingCallback;

/**
 * A data source whose connections come from a pool. The pool starts at the first borrow.
 */
public interface PoolDataSource extends DataSource {

	/**
	 * The class that makes the physical connections: a {@link DataSource} (given URL, user,
	 * password and connection properties through its setters) or a {@link java.sql.Driver}.
	 */
	void setConnectionFactoryClassName(String className) throws SQLException;

	void setConnectionPoolName(String name) throws SQLException;

	void setUser(String user) throws SQLException;

	void setPassword(String password) throws SQLException;

	void setURL(String url) throws SQLException;

	void setConnectionProperties(Properties properties) throws SQLException;

	void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

	void setMaxConnectionReuseCount(int count) throws SQLException;

	void setMinPoolSize(int size) throws SQLException;

	void setMaxPoolSize(int size) throws SQLException;

	void setInitialPoolSize(int size) throws SQLException;

	void setInactiveConnectionTimeout(int seconds) throws SQLException;

	void setAbandonedConnectionTimeout(int seconds) throws SQLException;

	void setMaxStatements(int count) throws SQLException;

	void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

	void setONSConfiguration(String config) throws SQLException;

	void registerConnectionLabelingCallback(ConnectionLabelingCallback callback) throws SQLException;

	/**
	 * Borrows a connection that has, or is configured through the labeling callback to have, the
	 * labels requested.
	 */
	Connection getConnection(Properties labels) throws SQLException;
}
