package oracle.dbtools.rest.resource.pagination.jdbc;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The service that pages through the results of JDBC queries.
 */
@Provides
@ApplicationScoped
public class JDBCPagination {
}
