package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * The result of mapping a request to a target, such as a connection pool or a schema. The caller
 * first resolves the mapping against the request, then lets it add the target's services, such as
 * a {@link java.sql.Connection}, to the request's scope.
 */
public interface URLMapping {

  /**
   * The mapper that decides which requests this mapping applies to.
   */
  RequestMapper mapper();

  /**
   * Returns a builder seeded with this mapping's state.
   */
  Builder modify();

  /**
   * Returns a mapping whose lazily found state is looked up again at the next
   * {@link #resolve(ServletRequest)}, e.g. after the target failed.
   */
  URLMapping refresh();

  /**
   * Turns a partial mapping into the specific one for the request.
   *
   * @return this, a more specific mapping, or null if the mapping does not apply to the request
   * @throws TargetNotAvailableException if the target cannot be looked up now
   */
  URLMapping resolve(ServletRequest request) throws IncorrectURLMappingException, TargetNotAvailableException;

  /**
   * Adds the target's services for the request to the scope being built for it; closing the built
   * scope releases them.
   *
   * @return the request as seen below the mapping: its path info is the path below the mapped
   *         prefix
   */
  ServletRequest apply(ServletRequest request, Services.Builder scope);

  /**
   * Builds {@link URLMapping}s.
   */
  interface Builder {

    Builder mapper(RequestMapper mapper);

    URLMapping build();
  }
}
