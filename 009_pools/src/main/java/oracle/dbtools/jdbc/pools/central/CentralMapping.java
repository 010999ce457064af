package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;

/**
 * JSON binding for the response to the mapping query. This binding models the data sent by the
 * central configuration provider in response to an HTTP request mapping query. Typically, this JSON
 * response contains the identifier of a data source that will be used by the caller in order to
 * obtain a connection pool.
 */
class CentralMapping {

  /**
   * Bound from mapping_rule, and decides which requests this result applies to.
   */
  @JsonProperty
  MappingRule mappingRule;

  /**
   * Supplies the pool name, container and schema for the data source identifier.
   */
  @JsonProperty
  Database database;

  @JsonProperty
  IdentityTenancy security;

  @JsonProperty
  List<Hyperlink> links;
}
