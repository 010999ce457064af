/*
 * Creates one UCP pool per data source identifier and caches it for the application's lifetime. On
 * the first request for an identifier, the configuration is checked by opening and closing a plain
 * driver connection. The pool is then created through the factory, wrapped in a JDBCPool and
 * optionally passed through the caller's filter, and the result is cached. Later calls with the
 * same identifier return the cached pool and ignore their configuration and filter. Load failures
 * are unwrapped into connection-pool, configuration or internal-server exceptions. shutdown()
 * destroys the pools the factory created.
 */
package oracle.dbtools.jdbc.pools;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePoolFactory;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

@ApplicationScoped
@Provides({JDBCPoolCache.class, Lifecycle.class})
public class JDBCPoolCache implements Lifecycle {
  
  // Guava cache of pools, keyed by data source identifier
  private final Cache<DataSourceIdentifier, JDBCPool> poolCache = CacheBuilder.newBuilder().build();
  
  // Creates every pool this cache holds and tracks them, so shutdown() can destroy them through
  // it.
  private final DatabasePoolFactory poolFactory;
  
  private final DatabaseURLs urls;

  @Inject
  JDBCPoolCache(Log log, DatabaseURLs urls, Connections connections) {
    UniversalConnectionPoolManager poolManager;

    try {
      // If the process-wide UCP manager cannot be obtained, construction fails with
      // IllegalStateException and no cache exists.
      poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
    } catch (UniversalConnectionPoolException e) {
      throw new IllegalStateException(e);
    }

    poolFactory = new DatabasePoolFactory(log, poolManager, urls, connections);
    this.urls = urls;
  }

  public JDBCPool pool(DataSourceIdentifier poolIdentifier, Configuration conf,
      JDBCPoolFilter poolFilter) {
    try {
      // Guava runs the loader only when the key is absent, and concurrent callers for the same key
      // wait for that single load. A loader that throws caches nothing, so the next call retries
      // from validation.
      return poolCache.get(poolIdentifier, new Callable<JDBCPool>() {

        @Override
        public JDBCPool call() throws Exception {
          // Try to establish and close a connection before creating the connection
          // pool, we want to warn the user about a configuration problem.
          validatePool(poolIdentifier, conf);

          PoolDataSource pool = poolFactory.createPool(poolIdentifier, conf);
          JDBCPool jdbcPool = JDBCPool.builder(pool).build();

          // A null filter means the plain pool, with no privileges or modules, is what gets
          // cached.
          if (poolFilter == null) {
            return jdbcPool;
          }

          return poolFilter.apply(jdbcPool);
        }
      });
    } catch (ExecutionException | UncheckedExecutionException e) {
      // Guava wraps a checked exception from the loader in ExecutionException and an unchecked one
      // in UncheckedExecutionException, so the real failure is the cause.
      Throwable cause = e.getCause();

      if (cause instanceof ConnectionPoolException) {
        throw (ConnectionPoolException) cause;
      }

      // validatePool wraps driver errors in IllegalStateException. For example, a wrong
      // db.password yields IllegalStateException(SQLException), which is reported as a
      // configuration error; any other wrapped cause becomes an internal error.
      if (cause instanceof IllegalStateException) {
        Throwable rootCause = cause.getCause();

        if (rootCause instanceof SQLException) {
          throw new ConnectionPoolConfigurationException(poolIdentifier, conf, rootCause);
        }

        throw new InternalServerException(e);
      }

      // Covers a SQLException thrown directly by the loader, for example from createPool.
      if (cause instanceof SQLException) {
        // The user provided an invalid connection configuration
        throw new ConnectionPoolConfigurationException(poolIdentifier, conf, cause);
      }

      throw new InternalServerException(e);
    }
  }

  @Override
  public void shutdown() {
    poolFactory.destroyPools();
  }

  @Override
  public void startup() {
    // Do nothing
  }

  // Builds driver properties from every configuration setting, then sets user and password from
  // db.username and db.password. It connects to the configured URL and closes the connection at
  // once. A driver failure surfaces as IllegalStateException wrapping the SQLException, which
  // pool() maps to a configuration exception.
  private void validatePool(DataSourceIdentifier id, Configuration conf) {
    Connection conn = null;
    SortedProperties properties = new SortedProperties();

    for (String name : conf.propertyNames()) {
      properties.put(name, conf.get(name));
    }

    String user = conf.get("db.username");
    String password = conf.get("db.password");
    String url = urls.getURL(conf);

    // A credential is added only when present, so a missing setting leaves the driver property
    // unset rather than null.
    if (user != null) {
      properties.put("user", user);
    }

    if (password != null) {
      properties.put("password", password);
    }

    try {
      conn = DriverManager.getConnection(url, properties);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    } finally {
      // Runs on success too, because the connection exists only to prove the configuration works.
      Closeables.close(conn);
    }
  }

  // Lets a locator adapt a freshly created pool, for example by adding privileges or modules
  // through modify(), before it is cached.
  public static interface JDBCPoolFilter extends Transform<JDBCPool, JDBCPool> {

    JDBCPool apply(JDBCPool pool);
  }
}
