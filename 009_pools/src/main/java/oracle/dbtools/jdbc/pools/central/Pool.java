/*
 * JSON binding for a pool entry: its name, its settings as a JSONConfiguration and its hypermedia
 * links.
 */
package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import oracle.dbtools.common.hyperlinks.Hyperlink;

class Pool {

  @JsonProperty
  String name;

  @JsonProperty
  JSONConfiguration settings;

  @JsonProperty
  List<Hyperlink> links;
}
