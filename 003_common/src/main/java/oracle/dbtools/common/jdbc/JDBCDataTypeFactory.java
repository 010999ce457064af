package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.jdbc.OraclePreparedStatement;

/**
 *         {@link JDBCDataTypeFactory} looks up the {@link DataType} associated with a JDBC type
 *         information.
 */
public class JDBCDataTypeFactory {
    /**
     * Holder class
     */
    private static class JDBCDataTypeFactoryInit {
        /**
         * The holder class defers creating the singleton until the first getInstance call, and the
         * JVM's class initialisation makes that creation thread-safe.
         */
        public static final JDBCDataTypeFactory instance = new JDBCDataTypeFactory();
    }

    private final DataTypeFactory datatypeFactory;

    private final boolean enabled;

    private JDBCDataTypeFactory readResolve() {
        return JDBCDataTypeFactoryInit.instance;
    }

    private JDBCDataTypeFactory() {
        datatypeFactory = DataTypeFactory.getLocalInstance();
        // The flag is read once, when the singleton is built, from "misc.datatypes.enable" with a
        // default of "true". Later configuration changes are not picked up.
        enabled = PrimitiveTypes.valueOf(GlobalConfiguration.globalConfiguration()
                .get("misc.datatypes.enable", "true"), Boolean.class);
    }

    public static JDBCDataTypeFactory getInstance() {
        return JDBCDataTypeFactoryInit.instance;
    }

    public void release(final Connection conn) {
        datatypeFactory.release(conn);
    }
    /**
     * Finds {@link DataType} for the type information.
     * 
     * @param typeMetaData
     * @return The {@link DataType} or <code>null</code> if none is found
     */
    public DataType getDataType(final Connection connection, final TypeMetadata typeMetaData) {
        // When the flag is off, every type lookup returns null, so callers must handle a null
        // result.
        if(enabled){
            return datatypeFactory.getDataType(connection, typeMetaData);
        }
        return null;
    }

    /**
     * Finds {@link DataType} for the type information.
     * 
     * @param connection
     * @param metadata
     * @param column
     * @return
     */
    public DataType getDataType(final Connection connection, final ResultSetMetaData metadata,
            final int column) {
        if(enabled){
            return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(metadata, column));
        }
        return null;
    }

    public DataType getDataType(final Connection connection, final String dataType) {
        if(enabled){
            return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(connection, dataType));
        }
        return null;
    }

    /**
     * Creates a {@link TypeMetadata} for the attribute map given.
     * 
     * @param attributeMap
     * @return
     */
    public TypeMetadata getTypeMetadata(final Map<TypeMetadata.Attribute, Object> attributeMap) {
        if(enabled){
            return datatypeFactory.getTypeMetadata(attributeMap);
        }
        return null;
    }

    /**
     * Create {@link TypeMetadata} from user data type name.
     * 
     * @param connection
     * @param typeName
     * @return
     */
    public TypeMetadata getTypeMetadata(final Connection connection, final String typeName) {
        if(enabled){
            return datatypeFactory.getTypeMetadata(connection, typeName);
        }
        return null;
    }

    /**
     * Lookup the bind context for a statement and connection
     * 
     * @param stmtclass
     * @param connectionProvider
     * @return
     */
    public BindContext getBindContext(final Class<? extends OraclePreparedStatement> stmtclass,
            final DataTypeConnectionProvider connectionProvider) {
        // Unlike the type lookups, this delegates even when data types are disabled.
        return datatypeFactory.getBindContext(stmtclass, connectionProvider);
    }

    /**
     * Creates a {@link DataParameter}
     * 
     * @param name
     * @param dataType
     * @param mode
     * @return
     */
    public DataParameter getDataParameter(final String name, final DataType dataType,
            final BindingMode mode) {
        return datatypeFactory.getDataParameter(name, dataType, mode);
    }

    /**
     * Applies the column data type described by the current row of <code>rs</code> to the
     * identifier builder.
     * 
     * @param conn
     * @param identifierBuilder
     * @param rs
     * @throws SQLException
     */
    public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder,
            ResultSet rs) throws SQLException {
        // Reads the current row, so the cursor must already be positioned. The row needs
        // data_type, data_type_owner, typecode, data_precision, data_scale, char_length and
        // char_used columns.
        String datatype = rs.getString("data_type");
        String dataTypeOwner = rs.getString("data_type_owner");
        // COLLECTION means an Array or PL/SQL TABLE, and OBJECT means
        // an Object (Struct).
        String dataTypeCode = rs.getString("typecode");
        Integer dataPrecision = getIntegerResult(rs, "data_precision");
        Integer dataScale = getIntegerResult(rs, "data_scale");
        Integer dataCharLength = getIntegerResult(rs, "char_length");
        String dataCharUsed = rs.getString("char_used");

        // A non-null owner marks a user-defined type. String.class is then the Java type used if
        // no DataType is resolved.
        Class<?> type = dataTypeOwner == null ? JDBCType.javaType(datatype) : String.class;
        DataType dt = null;
        // Built-in types that JDBC can bind keep their Java type. Only InputStream also gets a
        // DataType.
        if (dataTypeOwner == null && type != null && this.isBindableType(type)) {
            if(type == InputStream.class) {
                dt = this.getDataType(conn, datatype);
            }
        } else {
            DataType resolvedType = null;
            try {
                String baseType;
                // COLLECTION becomes VARRAY and OBJECT becomes STRUCT. Any other typecode keeps
                // the raw data type name.
                if ("COLLECTION".equals(dataTypeCode)) {
                    baseType = "VARRAY";
                } else if ("OBJECT".equals(dataTypeCode)) {
                    baseType = "STRUCT";
                } else {
                    baseType = datatype;
                }
                // let the int-JDBC lookup table try to resolve this
                HashMap<TypeMetadata.Attribute, Object> attributes = new HashMap<TypeMetadata.Attribute, Object>();
                addAttribute(attributes, TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(baseType));
                addAttribute(attributes, TypeMetadata.Attribute.DATA_PRECISION, dataPrecision);
                // The check below compares references, not contents. It is true only when a
                // literal replaced the data type name, and only then are owner and name attached.
                addAttribute(attributes, TypeMetadata.Attribute.DATA_SCALE, dataScale);
                // no typeName for primitive data type
                if (baseType != datatype) {
                    // user data type including datatypeowner and datatypename
                    addAttribute(attributes, TypeMetadata.Attribute.TYPE_OWNER, dataTypeOwner);
                    addAttribute(attributes, TypeMetadata.Attribute.TYPE_NAME, datatype);
                }

                // A char length of 0 counts as absent. CHAR_USED is only sent together with a
                // non-zero length.
                if(dataCharLength != null && dataCharLength != 0) {
                    addAttribute(attributes, TypeMetadata.Attribute.CHAR_LENGTH, dataCharLength);
                    addAttribute(attributes, TypeMetadata.Attribute.CHAR_USED, dataCharUsed);
                }

                // This is null when data types are disabled, which leaves the DataType unresolved.
                TypeMetadata typeMetadata = this.getTypeMetadata(attributes);
                if (typeMetadata != null) {
                    resolvedType = this.getDataType(conn, typeMetadata);
                }
            } catch (Exception e) {
                // ignored; falls back to the Java type
            }
            // This is null if any lookup step failed or threw, so resolution falls back to the
            // Java type.
            dt = resolvedType;
        }
        // At this point type and dt can be type == null and dt != null or very occasionally type !=
        // null and dt == null in the case of the reflected JDBCDatatype types like java.lang.String
        if (dt != null) {
            // we can zero out type here.
            type = null;
        }
        // An IllegalArgumentException naming the data type is thrown when neither a DataType nor a
        // Java type is known.
        if (null == type && dt == null) { // java and db datatypes not supported.
            throw new IllegalArgumentException(datatype);
        } else if (dt != null) {
            // A resolved DataType always takes precedence over the Java type.
            identifierBuilder.type(dt);
        } else {
            identifierBuilder.type(type);
        }
    }
    
    public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argMetadata) {
      return argMetadata.extractTypeMetadata(datatypeFactory);
    }

    /**
     * Supported data types for a connection class
     * 
     * @param connectionClass
     * @return
     */
    public Set<String> getSupportedTypes(final Class<? extends Connection> connectionClass) {
        return datatypeFactory.getSupportedTypes(connectionClass);
    }

    /**
     * Insert the attribute value if value not null.
     * 
     * @param attributes
     * @param attribute
     * @param value
     */
    private static void addAttribute(final HashMap<TypeMetadata.Attribute, Object> attributes,
            final TypeMetadata.Attribute attribute, final Object value) {
        // Null values are skipped, so the map holds only attributes that were actually known.
        if (value != null)
            attributes.put(attribute, value);
    }

    /**
     * Uses {@link BindableBase} to determine if a type is support by JDBC binds. If a
     * {@link IllegalArgumentException} is thrown, it assumed the type is not supported.
     * 
     * @param type
     * @return <code>true</code> if the type is supported, <code>false</code> otherwise
     */
    private boolean isBindableType(final Class<?> type) {
        // Only IllegalArgumentException means "not bindable". Any other exception propagates to
        // the caller.
        try {
            BindableBase.sqlType(type);
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }

    /**
     * Reads a nullable integer column.
     * 
     * @param rset
     * @param name
     * @return The value; or <code>null</code> if the column is SQL NULL
     * @throws SQLException
     */
    private static Integer getIntegerResult(final ResultSet rset, final String name)
            throws SQLException {
        // getInt returns 0 for SQL NULL, so getObject is checked first. This keeps NULL as null
        // and a real 0 as 0.
        return rset.getObject(name) != null ? rset.getInt(name) : null;
    }
}
