package oracle.dbtools.jdbc.pools.central;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads the central endpoint document once, at construction, and keeps its "search" link. With no
 * URI, or if reading fails, searchUri stays null and central mapping stays disabled for the
 * application's lifetime.
 */
@ApplicationScoped
@Provides
class CentralConfiguration {
  
  final Hyperlink searchUri;

  @Inject
  public CentralConfiguration(Log log, @Optional @Named("conf-uri") URI configurationUri) {
    Hyperlink searchUri = null;
    
    if (configurationUri == null) {
      log.fine("No central configuration URI available, central URL mapping service disabled");
    } else {
      CentralMappingReader reader = new CentralMappingReader();

      // The stream is closed whether or not parsing succeeds.
      try (InputStream content = configurationUri.toURL().openStream()) {
        CentralMappingEndpoint endpoint = reader.readCentralEndpoint(content);
        
        searchUri = Hyperlinks.from(endpoint.links).first().rel("search").select();
        
        log.info("Central URL mapping service enabled, using URI: " + configurationUri.toASCIIString());
      } catch (IOException e) {
        log.severe("Error initializing Central URL mapping service using URI: " + configurationUri.toASCIIString());
        log.severe(e);
      }
    }
    
    this.searchUri = searchUri;
  }

  /**
   * Indicates whether the configured URI allows to use the configuration. This method will return
   * {@literal true} if the configuration can be read, that is, if the supplied configuration URI is
   * non-null and if the configuration itself is valid.
   * 
   * @return {@literal true} if the central configuration is valid and if it can be used to map HTTP
   *         requests to JDBC connection pools.
   */
  public boolean enabled() {
    return searchUri != null;
  }

  /**
   * Fills the search link's "host" parameter and opens the result. Returns null when disabled,
   * which a caller's try-with-resources accepts.
   */
  public InputStream mapHost(String host) throws IOException {
    if (searchUri != null) {
      String text = searchUri.encode("host", host).href();
      URI uri = URIs.create(text);
      URL url = uri.toURL();
      
      return url.openStream();
    }
    
    return null;
  }
}
