package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * Prepares statements on JDBC connections.
 */
public interface JDBCStatements {

    /**
     * The query of the statement, prepared on the connection and ready to be bound and run.
     */
    BindableQuery query(Connection conn, Statement stmt) throws SQLException;
}
