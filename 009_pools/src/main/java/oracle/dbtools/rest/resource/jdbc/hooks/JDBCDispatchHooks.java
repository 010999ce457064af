package oracle.dbtools.rest.resource.jdbc.hooks;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The hooks run around the database calls of resource handlers.
 */
@Provides
@ApplicationScoped
public class JDBCDispatchHooks {

  @Inject
  public JDBCDispatchHooks() {
  }
}
