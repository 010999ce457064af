package oracle.dbtools.rest.resource.generator;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The generators of the resources that resource handlers produce.
 */
@Provides
@ApplicationScoped
public class ResourceGenerators {

  @Inject
  public ResourceGenerators() {
  }
}
