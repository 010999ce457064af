package oracle.dbtools.common.hyperlinks;

import java.util.Collections;
import java.util.List;

/**
 * Selects links from a list, e.g. {@code Hyperlinks.from(links).first().rel("search").select()}.
 */
public final class Hyperlinks {

  private final List<Hyperlink> links;

  private String rel;

  private Hyperlinks(List<Hyperlink> links) {
    this.links = links == null ? Collections.<Hyperlink>emptyList() : links;
  }

  /**
   * @param links the links, or null for none
   */
  public static Hyperlinks from(List<Hyperlink> links) {
    return new Hyperlinks(links);
  }

  /**
   * Selects the first link that meets the conditions that follow.
   */
  public Hyperlinks first() {
    return this;
  }

  /**
   * Only links of the relation.
   */
  public Hyperlinks rel(String rel) {
    this.rel = rel;
    return this;
  }

  /**
   * @return the first link that meets the conditions, or null if none does
   */
  public Hyperlink select() {
    for (Hyperlink link : links) {
      if (rel == null || rel.equals(link.rel())) {
        return link;
      }
    }
    return null;
  }
}
