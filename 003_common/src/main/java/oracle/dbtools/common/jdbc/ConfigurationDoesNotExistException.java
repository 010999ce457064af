/*
 * Signals that a pool has no configuration: the error is CONFIGURATION_DOES_NOT_EXIST, whose
 * isDoesNotExist() is true, and no cause is attached.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * No configuration exists for a pool.
 */
public class ConfigurationDoesNotExistException extends ConnectionPoolException {

    public ConfigurationDoesNotExistException(DataSourceIdentifier id) {
        super(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, id, "No configuration exists for the database pool: " + id, null);
    }

    private static final long serialVersionUID = 1L;
}
