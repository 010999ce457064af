/*
 * Binds a request mapper to a JDBCPool and, for each matched request, registers per-request
 * services. Privileges and modules are registered only when the pool has them. A connection is
 * always borrowed from the pool's data source and registered. Borrowed connections are collected
 * in a list that a closer registered with the services closes when the request's services close. A
 * borrowing failure becomes a service-unavailable error for SQL errors and an internal error
 * otherwise.
 */
package oracle.dbtools.jdbc.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCPoolURLMapping extends URLMappingBase {

  private final JDBCPool pool;

  public JDBCPoolURLMapping(RequestMapper mapper, JDBCPool pool) {
    super(mapper);

    this.pool = pool;
  }

  @Override
  public JDBCPoolURLMapping.Builder modify() {
    // Copies both the mapper and the pool, so the rebuilt mapping serves the same pool.
    return new Builder().mapper(mapper()).pool(pool);
  }

  @Override
  protected void addServices(ServletRequest request, Services.Builder services) {
    List<Connection> injectedConnections = new ArrayList<>();

    // Privileges are registered with add(), under the authorization-mappings type, rather than
    // set().
    if (pool.privileges() != null) {
      services.add(HasAuthorizationMappings.class, pool.privileges(), DependencyConstraints.NO_CONSTRAINTS);
    }

    if (pool.modules() != null) {
      services.set(JDBCPoolModules.class, pool.modules(), DependencyConstraints.NO_CONSTRAINTS);
    }

    // The list is shared with the closer below, so every connection recorded here is closed when
    // the request's services close.
    injectPool(services, pool.pool(), DependencyConstraints.NO_CONSTRAINTS, injectedConnections);

    // This is reached only if injectPool succeeded; on failure injectPool closes its own
    // connection before throwing.
    services.onClose(new InjectedConnectionsCloser(injectedConnections));
  }

  void injectPool(Services.Builder services, PoolDataSource pool, DependencyConstraints constraints,
      List<Connection> injectedConnections) {
    Connection conn = null;

    try {
      // A SQLException from borrowing makes the request fail as service unavailable, and conn is
      // still null in that case.
      conn = pool.getConnection();
      injectedConnections.add(conn);
      services.set(Connection.class, conn, constraints);
    } catch (SQLException e) {
      // Best effort cleanup
      Closeables.close(conn);

      throw new ServiceUnavailableException(e);
    } catch (Throwable t) {
      // Best effort cleanup
      Closeables.close(conn);

      throw new InternalServerException(t);
    }
  }

  static class Builder extends BuilderBase {

    private JDBCPool pool;

    @Override
    public URLMapping build() {
      return new JDBCPoolURLMapping(super.mapper(), pool);
    }

    @Override
    public Builder mapper(RequestMapper mapper) {
      super.mapper(mapper);
      return this;
    }

    Builder pool(JDBCPool pool) {
      this.pool = pool;
      return this;
    }
  }

  /**
   * Runnable used to close the database connections injected into the HTTP request.
   */
  private static final class InjectedConnectionsCloser implements Runnable {

    private final List<Connection> injectedConnections;

    private InjectedConnectionsCloser(List<Connection> injectedConnections) {
      this.injectedConnections = injectedConnections;
    }

    @Override
    public void run() {
      // Closes connections in the order they were borrowed.
      for (Connection conn : injectedConnections) {
        Closeables.close(conn);
      }
    }
  }
}
