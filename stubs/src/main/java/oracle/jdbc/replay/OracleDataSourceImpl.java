// Stand-in for the Oracle JDBC driver (outside code): the replay data source, named as the "replay" pool connection factory; it connects as the plain data source does.
package oracle.jdbc.replay;

import oracle.jdbc.pool.OracleDataSource;

/**
 * The data source of the replay driver; here it behaves as {@link OracleDataSource}.
 */
public class OracleDataSourceImpl extends OracleDataSource {
}
