/*
 * For each request, when central configuration is enabled, asks the central service for a mapping
 * for the request's server name and deserializes it. It builds a request mapper from the mapping
 * rule and a locator from the mapping, then delegates to JDBCPoolURLMapper. It returns that
 * mapper's match, or null when disabled or unmatched. I/O failures are logged at fine level and
 * treated as no match.
 */
package oracle.dbtools.jdbc.pools.central;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolURLMapper;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;

@Provides
@ApplicationScoped
class CentralURLMappingLoader implements URLMappingLoader {

  private final CentralConfiguration centralConfiguration;

  private final Log log;

  private final RequestMappers mappers;

  private final JDBCPoolCache poolCache;

  private final CentralMappingReader reader;

  @Inject
  CentralURLMappingLoader(Log log, JDBCPoolCache poolCache, RequestMappers mappers,
      CentralConfiguration centralConfiguration) {
    this.log = log;
    this.poolCache = poolCache;
    this.mappers = mappers;
    this.centralConfiguration = centralConfiguration;

    this.reader = new CentralMappingReader();
  }

  public URLMapping load(ServletRequest request) {
    if (centralConfiguration.enabled()) {
      try {
        String host = request.getServerName();

        // Try-with-resources closes the service response whether or not reading succeeds.
        try (InputStream content = centralConfiguration.mapHost(host)) {
          CentralMapping centralMapping = reader.readMappingResult(content);
          RequestMapper mapper = mapper(centralMapping);

          JDBCPoolLocator locator = locator(centralMapping);

          JDBCPoolURLMapper urlMapper = new JDBCPoolURLMapper(poolCache, mapper, locator);

          // This is null when the rule's value does not match this request's server name, and the
          // loader then falls through to return null.
          URLMapping match = urlMapper.map(request);

          if (match != null) {
            return match;
          }
        }
      } catch (IOException e) {
        // Only I/O failures are swallowed. An unknown rule type and pool-creation exceptions
        // propagate to the caller.
        this.log.fine(e);
      }
    }

    // Disabled or no match
    return null;
  }

  private JDBCPoolLocator locator(CentralMapping mapping) {
    return new CentralPoolLocator(mapping);
  }

  private RequestMapper mapper(CentralMapping mapping) {
    MappingRule mappingRule = mapping.mappingRule;

    // A null type throws NullPointerException from the string switch, and any type other than host
    // falls through to IllegalStateException.
    switch (mappingRule.type) {
      case "host":
        return mappers.serverName(mappingRule.value, -1);
    }

    throw new IllegalStateException();
  }
}
