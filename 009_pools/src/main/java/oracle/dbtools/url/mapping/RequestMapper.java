package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Decides whether a request falls under a URL mapping, e.g. by the first segments of its path below
 * the context or by its server name.
 *
 * @see RequestMappers
 */
public interface RequestMapper {

  boolean matches(ServletRequest request);

  /**
   * The request as seen below the mapped prefix: for an {@link javax.servlet.http.HttpServletRequest}
   * one whose servlet path is the prefix and whose path info is the rest of the path below the
   * context, never null and at least {@code "/"}. Other requests are returned as they are.
   */
  ServletRequest modified(ServletRequest request);

  /**
   * Returns a builder seeded with this mapper.
   */
  Builder modify();

  /**
   * Builds {@link RequestMapper}s from an existing one.
   */
  interface Builder {

    /**
     * Matches only requests of this authenticated user.
     */
    Builder user(String user);

    /**
     * Adds a segment to the mapped prefix: a mapper of {@code /hr} composed with {@code emp}
     * maps {@code /hr/emp}.
     */
    Builder compose(ServletRequest request, String segment);

    RequestMapper build();
  }
}
