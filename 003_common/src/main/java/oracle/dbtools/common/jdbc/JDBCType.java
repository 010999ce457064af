package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * The Java types of the database's built-in types.
 */
public final class JDBCType {

    /**
     * The Java type of a built-in type named as in the data dictionary, e.g. {@code VARCHAR2} or
     * {@code TIMESTAMP(6)}; null for a name that is not known.
     */
    public static Class<?> javaType(String oracleTypeName) {
        if (oracleTypeName == null) {
            return null;
        }
        String name = oracleTypeName.trim().toUpperCase(Locale.ROOT);
        int paren = name.indexOf('(');
        String base = (paren < 0 ? name : name.substring(0, paren)).trim();
        switch (base) {
        case "VARCHAR2":
        case "NVARCHAR2":
        case "VARCHAR":
        case "CHAR":
        case "NCHAR":
        case "LONG":
        case "CLOB":
        case "NCLOB":
        case "ROWID":
        case "UROWID":
            return String.class;
        case "NUMBER":
        case "FLOAT":
        case "INTEGER":
        case "DECIMAL":
            return BigDecimal.class;
        case "BINARY_FLOAT":
            return Float.class;
        case "BINARY_DOUBLE":
            return Double.class;
        case "DATE":
        case "TIMESTAMP":
            return Timestamp.class;
        case "RAW":
        case "LONG RAW":
            return byte[].class;
        case "BLOB":
            return InputStream.class;
        default:
            return null;
        }
    }

    private JDBCType() {
    }
}
