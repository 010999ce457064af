/*
 * JSON binding for the security section, read from identity_domain and identity_service.
 */
package oracle.dbtools.jdbc.pools.central;

import com.fasterxml.jackson.annotation.JsonProperty;

class IdentityTenancy {

  @JsonProperty
  String identityDomain;

  @JsonProperty
  String identityService;
}
