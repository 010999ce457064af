package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A statement that is run as a query.
 */
public interface QueryStatement {

    ResultSet executeQuery() throws SQLException;
}
