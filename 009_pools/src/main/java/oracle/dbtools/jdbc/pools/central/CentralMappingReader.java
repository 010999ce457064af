package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.io.InputStream;

/**
 * An unmarshaller that processes the result of a query for a database connection pool using a
 * central configuration. The JSON document provided by the central web application is processed
 * using the binding described by the {@link CentralMapping} class.
 */
class CentralMappingReader {

  /**
   * Reads the JSON response from the central configuration. The response to the endpoint query is
   * defined as a named setting and a list of hypermedia controls.
   * 
   * @param content The input stream containing the JSON document to be processed.
   * @return The deserialized representation of the underlying JSON payload.
   * @throws IOException I/O problems will cause this method to fail.
   */
  CentralMappingEndpoint readCentralEndpoint(InputStream content) throws IOException {
    // Throws IOException for malformed JSON as well as for read errors, because Jackson's parse
    // exceptions extend IOException. With default mapper settings, unknown JSON properties also
    // fail deserialization.
    return mapper().readValue(content, CentralMappingEndpoint.class);
  }

  /**
   * Reads the raw JSON payload received as a response to a mapping query. The {@link CentralMapping} class
   * describes a mapping result. Such a result contains the description of a mapping rule, a database connection
   * pool and security settings.
   * 
   * @param content The raw JSON document received from the central configuration server.
   * @return The deserialized {@link CentralMapping} instance.
   * @throws IOException IO problems will cause this method to fail.
   */
  CentralMapping readMappingResult(InputStream content) throws IOException {
    // The content must be non-null, so callers check that central configuration is enabled first.
    return mapper().readValue(content, CentralMapping.class);
  }

  /**
   * Constructs a fresh instance of a JSON {@link ObjectMapper} configured to use the SNAKE_CASE
   * naming strategy, so that Java field names such as <pre>mappingRule</pre> are bound to JSON
   * names such as <pre>mapping_rule</pre>.
   * 
   * @return A fresh JSON {@link ObjectMapper} instance configured to use the SNAKE_CASE naming strategy.
   */
  private ObjectMapper mapper() {
    // A new mapper is built for each call, so no mapper state is shared between reads.
    ObjectMapper mapper = new ObjectMapper();

    mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);

    return mapper;
  }
}
