package oracle.dbtools.common.jdbc.provider;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Something that gives a database connection.
 */
public interface HasConnection {

    /**
     * A connection, which the caller closes.
     *
     * @throws oracle.dbtools.common.jdbc.ConnectionPoolException if the pool is missing or cannot be used
     */
    Connection connection() throws SQLException;
}
