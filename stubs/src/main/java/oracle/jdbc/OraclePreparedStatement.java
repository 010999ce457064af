// Stand-in for the Oracle JDBC driver (outside code): the Oracle prepared statement interface, with the members the project calls.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement that also binds by the names of its {@code :name} placeholders.
 */
public interface OraclePreparedStatement extends PreparedStatement {

	/**
	 * Binds the value to every placeholder {@code :name} of the statement (the name is matched
	 * without regard to case).
	 */
	void setObjectAtName(String name, Object value) throws SQLException;
}
