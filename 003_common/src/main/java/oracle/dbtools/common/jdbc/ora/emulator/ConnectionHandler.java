package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * The connections of the emulated database, and their statements and metadata: proxies over the
 * H2 objects that translate the SQL given (see {@link OracleSql}) and add the Oracle members.
 */
final class ConnectionHandler implements InvocationHandler {

    static OracleConnection connection(Connection h2, String user) throws SQLException {
        ConnectionHandler handler = new ConnectionHandler(h2, user);
        handler.statistics = SessionStatistics.open(h2);
        handler.proxy = proxy(OracleConnection.class, new Class<?>[] { OracleConnection.class }, handler);
        return handler.proxy;
    }

    private ConnectionHandler(Connection h2, String user) {
        this.h2 = h2;
        this.user = user;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        switch (name) {
        case "prepareStatement":
        case "prepareCall": {
            statistics.parsed();
            OracleSql sql = OracleSql.parse((String) args[0]);
            if (sql.noEffect()) {
                return NoEffect.statement(this.proxy);
            }
            Object[] translated = args.clone();
            translated[0] = sql.text();
            Statement stmt = (Statement) call(h2, method, translated);
            Class<?>[] types = "prepareCall".equals(name) ? new Class<?>[] { CallableStatement.class, OraclePreparedStatement.class }
                    : new Class<?>[] { OraclePreparedStatement.class };
            return proxy(Statement.class, types, new StatementHandler(stmt, this.proxy, sql.binds(), statistics));
        }
        case "createStatement":
            return proxy(Statement.class, new Class<?>[] { Statement.class },
                    new StatementHandler((Statement) call(h2, method, args), this.proxy, Collections.<String>emptyList(), statistics));
        case "close":
            statistics.close();
            return common(proxy, h2, method, args, "Emulated Oracle connection of " + user);
        case "nativeSQL":
            return OracleSql.parse((String) args[0]).text();
        case "getMetaData":
            return proxy(DatabaseMetaData.class, new Class<?>[] { DatabaseMetaData.class }, new MetaData(h2.getMetaData()));
        case "openProxySession":
            openProxySession((Integer) args[0], (Properties) args[1]);
            return null;
        default:
            return common(proxy, h2, method, args, "Emulated Oracle connection of " + user);
        }
    }

    /**
     * The proxy session runs as the user named by the property {@code PROXY_USER_NAME}, in that
     * user's schema.
     */
    private void openProxySession(int type, Properties props) throws SQLException {
        String proxyUser = props == null ? null : props.getProperty("PROXY_USER_NAME");
        if (type != OracleConnection.PROXYTYPE_USER_NAME || proxyUser == null || proxyUser.trim().isEmpty()) {
            throw new SQLException("Only proxy sessions of a user named by PROXY_USER_NAME are supported");
        }
        String target = proxyUser.trim().toUpperCase(Locale.ROOT);
        OracleEmulator.session(h2, target, user);
        user = target;
    }

    /**
     * equals, hashCode, toString, unwrap and isWrapperFor of a proxy; other methods are made on
     * the target.
     */
    static Object common(Object proxy, Object target, Method method, Object[] args, String text) throws Throwable {
        switch (method.getName()) {
        case "equals":
            return method.getParameterCount() == 1 ? proxy == args[0] : call(target, method, args);
        case "hashCode":
            return method.getParameterCount() == 0 ? System.identityHashCode(proxy) : call(target, method, args);
        case "toString":
            return method.getParameterCount() == 0 ? text : call(target, method, args);
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(proxy) ? proxy : call(target, method, args);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy) || (Boolean) call(target, method, args);
        default:
            return call(target, method, args);
        }
    }

    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    static <T> T proxy(Class<T> type, Class<?>[] interfaces, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(ConnectionHandler.class.getClassLoader(), interfaces, handler));
    }

    /**
     * A statement: SQL given to it is translated, and named binds are set by name.
     */
    private static final class StatementHandler implements InvocationHandler {

        StatementHandler(Statement target, Connection connection, List<String> binds, SessionStatistics statistics) {
            this.target = target;
            this.connection = connection;
            this.binds = binds;
            this.statistics = statistics;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("getConnection".equals(name)) {
                return connection;
            }
            if (name.startsWith("execute")) {
                statistics.executed();
            }
            if ("setObjectAtName".equals(name)) {
                setObjectAtName((String) args[0], args[1]);
                return null;
            }
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
                OracleSql sql = OracleSql.parse((String) args[0]);
                if (sql.noEffect()) {
                    if ("executeQuery".equals(name)) {
                        throw new SQLException("Not a query: " + args[0]);
                    }
                    return NoEffect.value(method.getReturnType());
                }
                Object[] translated = args.clone();
                translated[0] = sql.text();
                return ConnectionHandler.call(target, method, translated);
            }
            return common(proxy, target, method, args, "Emulated Oracle statement: " + target);
        }

        private void setObjectAtName(String name, Object value) throws SQLException {
            boolean bound = false;
            for (int i = 0; i < binds.size(); ++i) {
                if (name.equalsIgnoreCase(binds.get(i))) {
                    ((PreparedStatement) target).setObject(i + 1, value);
                    bound = true;
                }
            }
            if (!bound) {
                throw new SQLException("ORA-17123: the statement has no bind named: " + name);
            }
        }

        private static final List<String> SQL_METHODS = java.util.Arrays.asList("execute", "executeQuery", "executeUpdate",
                "executeLargeUpdate", "addBatch");
        private final Statement target;
        private final Connection connection;
        private final List<String> binds;
        private final SessionStatistics statistics;
    }

    /**
     * The metadata of the emulated database: an Oracle database of the version in
     * {@code V$INSTANCE}, and the session's user.
     */
    private final class MetaData implements InvocationHandler {

        MetaData(DatabaseMetaData target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "getConnection":
                return ConnectionHandler.this.proxy;
            case "getUserName":
                return user;
            case "getURL":
                return OracleEmulator.url();
            case "getDatabaseProductName":
                return "Oracle";
            case "getDatabaseProductVersion":
                return "Oracle Database " + version();
            case "getDatabaseMajorVersion":
                return versionPart(0);
            case "getDatabaseMinorVersion":
                return versionPart(1);
            default:
                return common(proxy, target, method, args, "Emulated Oracle database metadata");
            }
        }

        private String version() throws SQLException {
            try (Statement stmt = h2.createStatement(); ResultSet rs = stmt.executeQuery("SELECT VERSION FROM PUBLIC.V$INSTANCE")) {
                if (!rs.next()) {
                    throw new SQLException("V$INSTANCE has no row");
                }
                return rs.getString(1);
            }
        }

        private int versionPart(int index) throws SQLException {
            String[] parts = version().split("\\.");
            return parts.length > index ? Integer.parseInt(parts[index].trim()) : 0;
        }

        private final DatabaseMetaData target;
    }

    private final Connection h2;
    private SessionStatistics statistics;
    private String user;
    private OracleConnection proxy;
}
