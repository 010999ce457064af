/*
 * Adapts a deserialized central mapping to the pool locator contract. The configuration is the
 * pool settings from the JSON, and the identifier is built from pool name, container and schema. A
 * mapping without a database or pool throws NullPointerException.
 */
package oracle.dbtools.jdbc.pools.central;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A JDBC pool locator backed by the result of a central mapping query.
 */
class CentralPoolLocator implements JDBCPoolLocator {

  private final CentralMapping mapping;

  CentralPoolLocator(CentralMapping mapping) {
    this.mapping = mapping;
  }

  public Configuration conf() {
    return mapping.database.pool.settings;
  }

  public DataSourceIdentifier id() {
    return new DataSourceIdentifier.Builder().pool(mapping.database.pool.name)
        .container(mapping.database.container).schema(mapping.database.schema).build();
  }

  @Override
  public JDBCPoolCache.JDBCPoolFilter poolFilter() {
    // Null tells the cache to store the created pool without adaptation.
    return null;
  }
}
