package oracle.dbtools.common.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A pool cannot be made or connected with its configuration.
 */
public class ConnectionPoolConfigurationException extends ConnectionPoolException {

    public ConnectionPoolConfigurationException(DataSourceIdentifier id, Configuration conf, Throwable cause) {
        super(error(cause), id, "The database pool: " + id + " is not correctly configured: " + cause, cause);
    }

    /**
     * A database answer that the service or pluggable database does not exist gives
     * CONTAINER_DOES_NOT_EXIST; anything else is a configuration problem.
     */
    private static ServiceUnavailableError error(Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                for (int code : CONTAINER_DOES_NOT_EXIST_CODES) {
                    if (((SQLException) t).getErrorCode() == code) {
                        return ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST;
                    }
                }
            }
        }
        return ServiceUnavailableError.INVALID_CONFIGURATION;
    }

    /**
     * ORA-12514: the listener does not know the service; ORA-65011: the pluggable database does
     * not exist.
     */
    private static final int[] CONTAINER_DOES_NOT_EXIST_CODES = { 12514, 65011 };
    private static final long serialVersionUID = 1L;
}
