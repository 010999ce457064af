package oracle.dbtools.jdbc.pools;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * Maps a request to a connection pool when the request mapper matches, and returns null otherwise.
 */
public class JDBCPoolURLMapper implements URLMapper {

  /**
   * The locator used for identifying a database pool.
   */
  private final JDBCPoolLocator locator;
  
  private final RequestMapper mapper;

  /**
   * Used to obtain a connection pool for the located data source.
   */
  private final JDBCPoolCache poolCache;

  /**
   * Constructs a URL mapper that maps matching requests to a located connection pool.
   * 
   * @param poolCache The cache supplying connection pools.
   * @param mapper The request mapper deciding whether a request matches.
   * @param locator The locator identifying the connection pool.
   */
  public JDBCPoolURLMapper(JDBCPoolCache poolCache, RequestMapper mapper, JDBCPoolLocator locator) {
    this.mapper = mapper;
    this.poolCache = poolCache;
    this.locator = locator;
  }

  @Override
  public URLMapping map(ServletRequest request) {
    // The locator and cache are consulted only after a match, so requests that do not match never
    // create a pool.
    if (mapper.matches(request)) {
      // This is our match
      DataSourceIdentifier id = locator.id();
      Configuration conf = locator.conf();
      JDBCPoolCache.JDBCPoolFilter poolFilter = locator.poolFilter();
      // May create the pool on first use, which opens a test connection. Failures surface as
      // configuration or internal server exceptions.
      JDBCPool pool = poolCache.pool(id, conf, poolFilter);
      return new JDBCPoolURLMapping(mapper, pool);
    }

    // URL did not match this handler mapping
    return null;
  }
}
