package oracle.dbtools.rest.resource.privileges.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * A set of privilege definitions read from JSON documents.
 */
public class JSONPrivilegeSet {

  private final Dependencies deps;

  private final List<JsonNode> privileges;

  private JSONPrivilegeSet(Dependencies deps, List<JsonNode> privileges) {
    this.deps = deps;
    this.privileges = Collections.unmodifiableList(privileges);
  }

  @Override
  public String toString() {
    return "JSONPrivilegeSet [" + privileges.size() + " privileges]";
  }

  /**
   * The services that privilege definitions use to authorize requests.
   */
  public static class Dependencies {

    final AuthorizationConstraints constraints;

    final JSONObjects json;

    public Dependencies(JSONObjects json, AuthorizationConstraints constraints) {
      this.json = json;
      this.constraints = constraints;
    }
  }

  public static class Builder {

    private final Dependencies deps;

    private final List<JsonNode> privileges = new ArrayList<>();

    public Builder(Dependencies deps) {
      this.deps = deps;
    }

    /**
     * Adds the privilege defined by the JSON document.
     *
     * @throws IOException if the document cannot be read or is not JSON
     */
    public Builder add(InputStream privilege) throws IOException {
      privileges.add(new ObjectMapper().readTree(privilege));
      return this;
    }

    public JSONPrivilegeSet build() {
      return new JSONPrivilegeSet(deps, privileges);
    }
  }
}
