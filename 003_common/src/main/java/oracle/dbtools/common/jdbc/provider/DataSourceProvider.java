package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Gives the data sources of the configured pools.
 */
public interface DataSourceProvider {

    /**
     * The data source of the pool.
     *
     * @throws oracle.dbtools.common.jdbc.ConnectionPoolException if the pool is missing or cannot be used
     */
    DataSource dataSource(DataSourceIdentifier id) throws SQLException;

    /**
     * True if the pool exists and can be used.
     *
     * @param logError Whether to log why it cannot
     */
    boolean isValid(DataSourceIdentifier id, boolean logError);
}
