package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A {@link JDBCPoolLocator} describes how to locate a specific JDBC connection pool. This type is
 * used to bridge the gap between an external configuration mechanism that describes in generic
 * configuration terms how to locate a specific connection pool and the internal representation of a
 * JDBC connection. In particular, this interface does not define a procedure on how to map HTTP
 * requests to connection pools. This is fully up to the user of the service.
 */
public interface JDBCPoolLocator {
  /**
   * Used by the pool cache as its key, so locators with equal identifiers share one pool.
   */
  DataSourceIdentifier id();

  /**
   * Consulted only when the pool for id() is first created. Once that pool is cached, later
   * changes to these settings have no effect.
   */
  Configuration conf();

  /**
   * Return a filter that will be used by the pool cache to adapt a pre-configured pool. This
   * {@link JDBCPoolCache.JDBCPoolFilter} is used to adapt a given pool so that it hosts specific
   * {@link JDBCPoolModules} or {@link JDBCPoolPrivileges}.
   *
   * @return A filter used to adapt a pool to this specific {@link JDBCPoolLocator} object.
   * 
   * @see JDBCPoolCache#pool(DataSourceIdentifier, oracle.dbtools.plugin.api.conf.Configuration, oracle.dbtools.jdbc.pools.JDBCPoolCache.JDBCPoolFilter)
   */
  JDBCPoolCache.JDBCPoolFilter poolFilter();
}
