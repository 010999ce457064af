package oracle.dbtools.common.stmt.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the statements that bind Java values to parameters.
 */
public abstract class BindableBase {

    /**
     * The {@link Types} code a value of the Java type is bound as.
     *
     * @throws IllegalArgumentException if values of the type cannot be bound
     */
    public static int sqlType(Class<?> type) {
        Integer sqlType = SQL_TYPES.get(type);
        if (sqlType == null) {
            throw new IllegalArgumentException("Values of " + type + " cannot be bound");
        }
        return sqlType;
    }

    private static final Map<Class<?>, Integer> SQL_TYPES = new HashMap<Class<?>, Integer>();
    static {
        SQL_TYPES.put(String.class, Types.VARCHAR);
        SQL_TYPES.put(BigDecimal.class, Types.NUMERIC);
        SQL_TYPES.put(BigInteger.class, Types.NUMERIC);
        SQL_TYPES.put(Integer.class, Types.INTEGER);
        SQL_TYPES.put(Long.class, Types.BIGINT);
        SQL_TYPES.put(Short.class, Types.SMALLINT);
        SQL_TYPES.put(Float.class, Types.REAL);
        SQL_TYPES.put(Double.class, Types.DOUBLE);
        SQL_TYPES.put(Boolean.class, Types.BOOLEAN);
        SQL_TYPES.put(Date.class, Types.DATE);
        SQL_TYPES.put(Time.class, Types.TIME);
        SQL_TYPES.put(Timestamp.class, Types.TIMESTAMP);
        SQL_TYPES.put(byte[].class, Types.VARBINARY);
        SQL_TYPES.put(InputStream.class, Types.BLOB);
        SQL_TYPES.put(Reader.class, Types.CLOB);
    }
}
