package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;

/**
 * A statement that the emulated database accepts without running it: binds and out-parameter
 * registrations are taken, running it changes nothing, and out parameters read as null (or 0 or
 * false).
 */
final class NoEffect implements InvocationHandler {

    static Statement statement(Connection connection) {
        return ConnectionHandler.proxy(Statement.class, new Class<?>[] { CallableStatement.class, OraclePreparedStatement.class },
                new NoEffect(connection));
    }

    private NoEffect(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
        case "getConnection":
            return connection;
        case "close":
            closed = true;
            return null;
        case "isClosed":
            return closed;
        case "executeQuery":
            throw new SQLException("Not a query");
        case "getUpdateCount":
            return -1;
        case "executeBatch":
            return new int[0];
        case "executeLargeBatch":
            return new long[0];
        case "equals":
            return proxy == args[0];
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return "Statement without effect on the emulated database";
        case "unwrap":
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
            throw new SQLException("Not a wrapper for " + args[0]);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy);
        default:
            return value(method.getReturnType());
        }
    }

    /**
     * The value a method of the return type gives when nothing is run: false, 0 or null.
     */
    static Object value(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        return null;
    }

    private final Connection connection;
    private boolean closed;
}
