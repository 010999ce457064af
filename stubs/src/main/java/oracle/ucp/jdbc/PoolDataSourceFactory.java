// Stand-in for the Universal Connection Pool (outside code): the factory of pool-enabled data sources.
package oracle.ucp.jdbc;

/**
 * Makes new, unstarted pools.
 */
public class PoolDataSourceFactory {

	public static PoolDataSource getPoolDataSource() {
		return new PoolDataSourceImpl();
	}
}
