package oracle.dbtools.rest.resource.modules;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service that matches request paths against the patterns of resource modules.
 */
@Provides
@ApplicationScoped
public class ResourceModulePatterns {

  @Inject
  public ResourceModulePatterns() {
  }
}
