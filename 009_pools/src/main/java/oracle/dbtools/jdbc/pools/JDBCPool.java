/*
 * Holds a UCP pool data source with optional privileges and modules in final fields. Instances
 * come only from the nested builder, which requires a non-null data source. modify() seeds a new
 * builder from an existing instance, so a caller can derive an altered copy while the original
 * stays unchanged.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Objects;

import oracle.ucp.jdbc.PoolDataSource;

public class JDBCPool {

  private final JDBCPoolModules modules;

  private final PoolDataSource pool;

  private final JDBCPoolPrivileges privileges;

  private JDBCPool(PoolDataSource pool, JDBCPoolPrivileges privileges, JDBCPoolModules modules) {
    this.pool = pool;
    this.privileges = privileges;
    this.modules = modules;
  }

  public Builder modify() {
    // All three values are carried over, so the new builder starts equal to this pool and differs
    // only in what is later set on it.
    return JDBCPool.builder(pool).modules(modules).privileges(privileges);
  }

  public JDBCPoolModules modules() {
    return modules;
  }

  public PoolDataSource pool() {
    return pool;
  }

  public JDBCPoolPrivileges privileges() {
    return privileges;
  }

  /**
   * Package-private, so outside code can get a builder only through modify() on an existing pool.
   */
  static Builder builder(PoolDataSource pool) {
    return new Builder(pool);
  }

  public static class Builder {

    private JDBCPoolModules modules;

    private PoolDataSource pool;

    private JDBCPoolPrivileges privileges;

    private Builder(PoolDataSource pool) {
      Objects.requireNonNull(pool);
      this.pool = pool;
    }

    public JDBCPool build() {
      // Modules and privileges stay null unless they were set, and consumers check for null before
      // using them.
      return new JDBCPool(pool, privileges, modules);
    }

    public Builder modules(JDBCPoolModules modules) {
      this.modules = modules;
      return this;
    }

    public Builder pool(PoolDataSource pool) {
      Objects.requireNonNull(pool);
      this.pool = pool;
      return this;
    }

    public Builder privileges(JDBCPoolPrivileges privileges) {
      this.privileges = privileges;
      return this;
    }
  }
}
