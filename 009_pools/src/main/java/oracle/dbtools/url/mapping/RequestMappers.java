package oracle.dbtools.url.mapping;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes the {@link RequestMapper}s of URL mappings.
 */
@Provides
@ApplicationScoped
public class RequestMappers {

  @Inject
  public RequestMappers() {
  }

  /**
   * Matches the requests whose path below the context is {@code /<basePath>} or starts with
   * {@code /<basePath>/}. For example {@code basePath("hr")} matches {@code /hr/emp/} but not
   * {@code /hrx/}.
   */
  public RequestMapper basePath(String basePath) {
    return new PathRequestMapper(null, -1, "/" + basePath, null, false);
  }

  /**
   * Matches the requests to the host (compared ignoring case) on the port, or on any port if it is
   * negative.
   */
  public RequestMapper serverName(String host, int port) {
    return new PathRequestMapper(host, port, "", null, false);
  }

  /**
   * Matches every request.
   */
  public RequestMapper anyPath() {
    return new PathRequestMapper(null, -1, "", null, false);
  }

  /**
   * True if the mapper matches only PL/SQL gateway requests.
   *
   * @see #plsql(RequestMapper)
   */
  public boolean isPLSQLMapper(RequestMapper mapper) {
    return mapper instanceof PathRequestMapper && ((PathRequestMapper) mapper).plsql();
  }

  /**
   * The PL/SQL gateway variant of the mapper: it matches the requests that the mapper matches and
   * whose path below it calls a procedure, e.g. {@code /f} or {@code /hr.emp_pkg.list}.
   */
  public RequestMapper plsql(RequestMapper mapper) {
    return ((PathRequestMapper) mapper).plsql(true);
  }
}
