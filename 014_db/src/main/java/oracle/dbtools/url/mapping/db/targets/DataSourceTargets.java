package oracle.dbtools.url.mapping.db.targets;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.sql.DataSource;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Makes the {@link DataSourceTarget}s of the configured pools. A target's connections come from
 * the pool of its id; a target with a schema gets a proxy session of that schema.
 */
@Provides
@ApplicationScoped
public class DataSourceTargets
{
  @Inject
  public DataSourceTargets(DataSourceProvider pools, Configurations confs)
  {
    this.pools = pools;
    this.confs = confs;
  }

  public DataSourceTarget target(DataSourceIdentifier id)
  {
    return new PoolTarget(id);
  }

  private final Configurations confs;
  private final DataSourceProvider pools;

  private final class PoolTarget implements DataSourceTarget
  {
    PoolTarget(DataSourceIdentifier id)
    {
      this.id = id;
    }

    /**
     * The configuration of the pool over the global configuration: a key that the pool does not
     * set has the global value. The global configuration if the pool has none.
     */
    @Override
    public Configuration conf()
    {
      final Configuration conf = id.conf(confs);
      final Configuration defaults = confs.configuration(Configurations.DEFAULTS);
      return conf == null ? defaults : new PoolConfiguration(conf, defaults);
    }

    @Override
    public Connection connection() throws SQLException
    {
      final DataSource ds = pools.dataSource(id);
      if (id.schema() != null && ds instanceof PoolDataSource) {
        final Properties labels = new Properties();
        labels.setProperty(Connections.PROXY_USER_NAME, id.schema());
        return ((PoolDataSource) ds).getConnection(labels);
      }
      return ds.getConnection();
    }

    /**
     * The target of another configured pool of that name, e.g. one of a pluggable database; null
     * if no pool of that name is configured.
     */
    @Override
    public DataSourceTarget resolve(String poolName)
    {
      if (poolName == null || poolName.equals(id.pool()) || confs.configuration(poolName) == null) {
        return null;
      }
      return target(new DataSourceIdentifier.Builder().pool(poolName).build());
    }

    @Override
    public DataSourceIdentifier id()
    {
      return id;
    }

    @Override
    public boolean isValid()
    {
      return pools.isValid(id, false);
    }

    @Override
    public Builder modify()
    {
      return new TargetBuilder(id.modify());
    }

    @Override
    public boolean equals(Object o)
    {
      return o instanceof PoolTarget && id.equals(((PoolTarget) o).id);
    }

    @Override
    public int hashCode()
    {
      return id.hashCode();
    }

    @Override
    public String toString()
    {
      return id.toString();
    }

    private final DataSourceIdentifier id;
  }

  /**
   * The settings of a pool, falling back to the global settings for the keys it does not set.
   */
  private static final class PoolConfiguration implements Configuration
  {
    PoolConfiguration(Configuration pool, Configuration defaults)
    {
      this.pool = pool;
      this.defaults = defaults;
    }

    @Override
    public String get(String key)
    {
      final String value = pool.get(key);
      return value == null ? defaults.get(key) : value;
    }

    @Override
    public String get(String key, String defaultValue)
    {
      final String value = get(key);
      return value == null ? defaultValue : value;
    }

    @Override
    public Iterable<String> propertyNames()
    {
      final Set<String> names = new LinkedHashSet<>();
      pool.propertyNames().forEach(names::add);
      defaults.propertyNames().forEach(names::add);
      return names;
    }

    private final Configuration defaults;
    private final Configuration pool;
  }

  private final class TargetBuilder implements DataSourceTarget.Builder
  {
    TargetBuilder(DataSourceIdentifier.Builder id)
    {
      this.id = id;
    }

    @Override
    public DataSourceTarget build()
    {
      return target(id.build());
    }

    @Override
    public TargetBuilder container(String container)
    {
      id.container(container);
      return this;
    }

    @Override
    public TargetBuilder pool(String pool)
    {
      id.pool(pool);
      return this;
    }

    @Override
    public TargetBuilder poolType(PoolType poolType)
    {
      id.poolType(poolType);
      return this;
    }

    @Override
    public TargetBuilder schema(String schema)
    {
      id.schema(schema);
      return this;
    }

    @Override
    public TargetBuilder schemaType(SchemaType schemaType)
    {
      id.schemaType(schemaType);
      return this;
    }

    @Override
    public TargetBuilder service(String service)
    {
      id.service(service);
      return this;
    }

    private final DataSourceIdentifier.Builder id;
  }
}
