package oracle.dbtools.sdw.connections;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Defines a contract to obtain a bequeathed {@link java.sql.Connection}.
 */
public interface BequeathConnection {

	/**
	 * Gives a {@link java.sql.Connection} by using bequeathed connection
	 * 
	 * @return A bequeathed {@link java.sql.Connection}
	 */
	Connection getBequeathConnection() throws SQLException;
}
