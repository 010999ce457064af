// Stand-in for the Universal Connection Pool (outside code): the JVM-wide pool manager.
package oracle.ucp.admin;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * The one pool manager of the JVM. Pools register themselves under their name when they start.
 */
public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

	public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() throws UniversalConnectionPoolException {
		return INSTANCE;
	}

	/**
	 * Registers a starting pool (called by the pool itself).
	 *
	 * @throws SQLException if another pool is registered under the same name
	 */
	public static void register(String name, PoolDataSourceImpl pool) throws SQLException {
		synchronized (INSTANCE.pools) {
			PoolDataSourceImpl existing = INSTANCE.pools.get(name);
			if (existing != null && existing != pool) {
				throw new SQLException("A connection pool named " + name + " already exists");
			}
			INSTANCE.pools.put(name, pool);
		}
	}

	@Override
	public String[] getConnectionPoolNames() {
		synchronized (pools) {
			return pools.keySet().toArray(new String[pools.size()]);
		}
	}

	@Override
	public void purgeConnectionPool(String name) throws UniversalConnectionPoolException {
		pool(name).purge();
	}

	@Override
	public void stopConnectionPool(String name) throws UniversalConnectionPoolException {
		pool(name).stop();
	}

	@Override
	public void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
		PoolDataSourceImpl pool = pool(name);
		pool.stop();
		synchronized (pools) {
			pools.remove(name);
		}
	}

	private PoolDataSourceImpl pool(String name) throws UniversalConnectionPoolException {
		synchronized (pools) {
			PoolDataSourceImpl pool = pools.get(name);
			if (pool == null) {
				throw new UniversalConnectionPoolException("No connection pool named " + name);
			}
			return pool;
		}
	}

	private final Map<String, PoolDataSourceImpl> pools = new LinkedHashMap<String, PoolDataSourceImpl>();
	private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();
}
