package oracle.dbtools.common.hyperlinks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A hypermedia control of a JSON document: the relation and the target, whose href may be a URI
 * template with parameters such as {@code {host}}. Other properties of a link are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hyperlink {

  @JsonProperty
  private String href;

  @JsonProperty
  private String rel;

  Hyperlink() {
  }

  private Hyperlink(String rel, String href) {
    this.rel = rel;
    this.href = href;
  }

  /**
   * Returns a link whose template parameter {@code {name}} is replaced by the URL-encoded value.
   */
  public Hyperlink encode(String name, String value) {
    try {
      return new Hyperlink(rel, href.replace("{" + name + "}", URLEncoder.encode(value, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public String href() {
    return href;
  }

  String rel() {
    return rel;
  }

  @Override
  public String toString() {
    return "Hyperlink [rel=" + rel + ", href=" + href + "]";
  }
}
