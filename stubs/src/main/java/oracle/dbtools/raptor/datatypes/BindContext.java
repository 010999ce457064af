// Stand-in for the SQL tooling library's data types (outside code): the context values are bound in.
package oracle.dbtools.raptor.datatypes;

import oracle.jdbc.OraclePreparedStatement;

/**
 * The statement class and connection source that values are bound with.
 */
public class BindContext {

	BindContext(Class<? extends OraclePreparedStatement> statementClass, DataTypeConnectionProvider connectionProvider) {
		this.statementClass = statementClass;
		this.connectionProvider = connectionProvider;
	}

	@Override
	public String toString() {
		return "BindContext " + statementClass.getName();
	}

	private final Class<? extends OraclePreparedStatement> statementClass;
	private final DataTypeConnectionProvider connectionProvider;
}
