// Stand-in for the Universal Connection Pool (outside code): the manager of the JVM's named pools.
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolException;

/**
 * Administers the started connection pools of the JVM by name.
 */
public interface UniversalConnectionPoolManager {

	String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

	/**
	 * Closes the pool's idle connections; borrowed ones are closed when they are returned.
	 */
	void purgeConnectionPool(String name) throws UniversalConnectionPoolException;

	/**
	 * Stops the pool; a later borrow starts it again.
	 */
	void stopConnectionPool(String name) throws UniversalConnectionPoolException;

	/**
	 * Stops the pool and forgets its name.
	 */
	void destroyConnectionPool(String name) throws UniversalConnectionPoolException;
}
