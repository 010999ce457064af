/*
 * JSON binding for a mapping's database section: pool, container and schema.
 */
package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

class Database {

  @JsonProperty
  Pool pool;

  @JsonProperty
  String container;

  @JsonProperty
  String schema;
}
