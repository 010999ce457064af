package oracle.dbtools.common.stmt.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OraclePreparedStatement;

/**
 * The {@link JDBCStatements} service: prepares the statement's text on the connection, and binds
 * values to its placeholders {@code :name} by name.
 */
@Provides
public class JDBCStatementsProvider implements JDBCStatements {

    @Inject
    public JDBCStatementsProvider() {
    }

    @Override
    public BindableQuery query(Connection conn, Statement stmt) throws SQLException {
        return new PreparedQuery(conn.prepareStatement(stmt.text()), stmt);
    }

    /**
     * A prepared query; closing it closes the JDBC statement.
     */
    private static final class PreparedQuery implements BindableQuery {

        PreparedQuery(PreparedStatement ps, Statement stmt) {
            this.ps = ps;
            this.stmt = stmt;
        }

        /**
         * Binds each value whose name the text uses, cast to its parameter's type when the
         * statement defines the parameter; values of names the text does not use are left out.
         */
        @Override
        public BindableQuery bind(Map<String, ?> params) throws SQLException {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                String name = param.getKey();
                if (stmt.usesParameters(name)) {
                    Statement.Parameter parameter = stmt.parameter(name);
                    Object value = parameter == null ? param.getValue() : parameter.cast(param.getValue());
                    ps.unwrap(OraclePreparedStatement.class).setObjectAtName(name, value);
                }
            }
            return this;
        }

        @Override
        public ResultSet executeQuery() throws SQLException {
            return ps.executeQuery();
        }

        @Override
        public void close() throws IOException {
            try {
                ps.close();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        private final PreparedStatement ps;
        private final Statement stmt;
    }
}
