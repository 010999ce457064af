package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * Maps requests to one target.
 */
public interface URLMapper {

  /**
   * @return the mapping of the request, or null if the request does not match
   */
  URLMapping map(ServletRequest request);
}
