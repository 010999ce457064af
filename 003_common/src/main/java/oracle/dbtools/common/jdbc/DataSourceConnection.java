/*
 * Gets connections from a data source, logging each failure at fine level with the pool's
 * identifier before passing the exception on unchanged, so the caller handles it.
 */
package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Gets a connection from a pool's data source, logging a failure against the pool.
 */
public class DataSourceConnection {

    public DataSourceConnection(Log log, DataSource ds, DataSourceIdentifier id) {
        this.log = log;
        this.ds = ds;
        this.id = id;
    }

    public Connection getConnection() throws SQLException {
        try {
            return ds.getConnection();
        } catch (SQLException e) {
            // The same exception is rethrown rather than wrapped, so the caller can still read its
            // SQL error code.
            log.fine("No connection from the database pool: " + id + ": " + e);
            throw e;
        }
    }

    private final Log log;
    private final DataSource ds;
    private final DataSourceIdentifier id;
}
