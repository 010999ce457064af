package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service that renders JDBC result sets as resources.
 */
@Provides
@ApplicationScoped
public class ResultSets {
}
