package oracle.dbtools.rest.resource;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service that identifies the resources of REST-enabled schemas.
 */
@Provides
@ApplicationScoped
public class ResourceIdentifiers {
}
