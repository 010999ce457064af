package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * A set of resource modules read from XML documents, protected by a set of privileges.
 */
public class XMLResourceModuleSet {

  private final Dependencies deps;

  private final List<Document> modules;

  private final HasAuthorizationMappings privileges;

  private XMLResourceModuleSet(Dependencies deps, HasAuthorizationMappings privileges, List<Document> modules) {
    this.deps = deps;
    this.privileges = privileges;
    this.modules = Collections.unmodifiableList(modules);
  }

  @Override
  public String toString() {
    return "XMLResourceModuleSet [" + modules.size() + " modules, privileges=" + privileges + "]";
  }

  /**
   * The services that the modules of a set use to dispatch requests.
   */
  public static class Dependencies {

    final ResourceGenerators generators;

    final JDBCDispatchHooks hooks;

    final XMLResourceModules modules;

    final ResourceModulePatterns patterns;

    final Configuration conf;

    final PathTemplates templates;

    /**
     * @param conf the configuration of the modules, or null for none
     */
    public Dependencies(XMLResourceModules modules, PathTemplates templates, ResourceModulePatterns patterns,
        JDBCDispatchHooks hooks, Configuration conf, ResourceGenerators generators) {
      this.modules = modules;
      this.templates = templates;
      this.patterns = patterns;
      this.hooks = hooks;
      this.conf = conf;
      this.generators = generators;
    }
  }

  public static class Builder {

    private final Dependencies deps;

    private final List<Document> modules = new ArrayList<>();

    private HasAuthorizationMappings privileges;

    public Builder(Dependencies deps) {
      this.deps = deps;
    }

    /**
     * Adds the module defined by the XML document.
     *
     * @throws IOException if the document cannot be read or is not well-formed XML
     */
    public Builder add(InputStream module) throws IOException {
      try {
        modules.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(module));
      } catch (SAXException | ParserConfigurationException e) {
        throw new IOException(e);
      }
      return this;
    }

    public XMLResourceModuleSet build() {
      return new XMLResourceModuleSet(deps, privileges, modules);
    }

    public Builder modulePrivileges(HasAuthorizationMappings privileges) {
      this.privileges = privileges;
      return this;
    }
  }
}
