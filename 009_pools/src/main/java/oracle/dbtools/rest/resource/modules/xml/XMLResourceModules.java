package oracle.dbtools.rest.resource.modules.xml;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service that reads resource modules defined in XML.
 */
@Provides
@ApplicationScoped
public class XMLResourceModules {

  @Inject
  public XMLResourceModules() {
  }
}
