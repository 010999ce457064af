/*
 * JSON binding for the rule deciding which requests a mapping covers; the loader accepts only the
 * type host.
 */
package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

class MappingRule {

  @JsonProperty
  String type;
  
  @JsonProperty
  String value;
}
