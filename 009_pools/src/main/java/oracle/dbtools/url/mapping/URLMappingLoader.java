package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;

/**
 * A source of URL mappings, e.g. the pool folders of the configuration. The application's
 * loaders are asked in turn, and the first mapping found is used.
 */
public interface URLMappingLoader {

  /**
   * @return the mapping of the request, or null if this loader has none
   */
  URLMapping load(ServletRequest request);
}
