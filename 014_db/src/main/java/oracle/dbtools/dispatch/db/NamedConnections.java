package oracle.dbtools.dispatch.db;

import oracle.dbtools.common.di.DependencyConstraints;

/**
 * The constraints under which a request's scope binds connections other than its default
 * {@link java.sql.Connection}.
 */
public final class NamedConnections
{
  /**
   * The connection through which PL/SQL gateway requests call procedures: {@code @Named("plsql")}.
   */
  public static final DependencyConstraints NAMED_PLSQL_CONSTRAINT = DependencyConstraints.builder().named("plsql").build();

  private NamedConnections()
  {
  }
}
