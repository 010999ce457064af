package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;

/**
 * JSON binding for the result of a query to an unknown endpoint. The response to the endpoint query
 * is defined as a named setting and a list of hypermedia controls.
 */
class CentralMappingEndpoint {

  @JsonProperty
  String name;

  /**
   * The links must contain a "search" entry for central mapping to be enabled.
   */
  @JsonProperty
  JSONConfiguration settings;

  @JsonProperty
  List<Hyperlink> links;
}
