// Stand-in for the SQL tooling library's data types (outside code): resolves type metadata to data types.
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Makes {@link TypeMetadata} from names, result-set columns or attributes, and resolves it to a
 * {@link DataType}. It keeps nothing per connection.
 */
public class DataTypeFactory {

	public static DataTypeFactory getLocalInstance() {
		return INSTANCE;
	}

	/**
	 * Forgets what is known of the connection's types (nothing is kept).
	 */
	public void release(Connection conn) {
	}

	/**
	 * The data type of the metadata; null for null metadata or metadata without a base type.
	 */
	public DataType getDataType(Connection conn, TypeMetadata metadata) {
		if (metadata == null || metadata.get(TypeMetadata.Attribute.BASE_TYPE) == null) {
			return null;
		}
		return new DataType(metadata);
	}

	/**
	 * The metadata of a result-set column; null if the column cannot be described.
	 */
	public TypeMetadata getTypeMetadata(ResultSetMetaData metadata, int column) {
		try {
			Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<TypeMetadata.Attribute, Object>(TypeMetadata.Attribute.class);
			attributes.put(TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(metadata.getColumnTypeName(column)));
			attributes.put(TypeMetadata.Attribute.DATA_PRECISION, metadata.getPrecision(column));
			attributes.put(TypeMetadata.Attribute.DATA_SCALE, metadata.getScale(column));
			return new TypeMetadata(attributes);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The metadata of a type name, {@code OWNER.NAME} for a user-defined type; null for null.
	 */
	public TypeMetadata getTypeMetadata(Connection conn, String typeName) {
		if (typeName == null) {
			return null;
		}
		Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<TypeMetadata.Attribute, Object>(TypeMetadata.Attribute.class);
		String name = DataTypesUtil.reformatDataTypeString(typeName);
		int dot = name.indexOf('.');
		if (dot > 0 && name.indexOf('(') < 0) {
			attributes.put(TypeMetadata.Attribute.BASE_TYPE, name);
			attributes.put(TypeMetadata.Attribute.TYPE_OWNER, name.substring(0, dot));
			attributes.put(TypeMetadata.Attribute.TYPE_NAME, name.substring(dot + 1));
		} else {
			attributes.put(TypeMetadata.Attribute.BASE_TYPE, name);
		}
		return new TypeMetadata(attributes);
	}

	public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributes) {
		return new TypeMetadata(attributes);
	}

	public BindContext getBindContext(Class<? extends OraclePreparedStatement> statementClass, DataTypeConnectionProvider connectionProvider) {
		return new BindContext(statementClass, connectionProvider);
	}

	public DataParameter getDataParameter(String name, DataType type, BindingMode mode) {
		return new DataParameter(name, type, mode);
	}

	/**
	 * The names of the built-in types (the same for every connection class).
	 */
	public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
		return SUPPORTED;
	}

	private static final Set<String> SUPPORTED = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
			"VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "NUMBER", "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE", "DATE",
			"TIMESTAMP", "TIMESTAMP WITH TIME ZONE", "TIMESTAMP WITH LOCAL TIME ZONE", "INTERVAL YEAR TO MONTH",
			"INTERVAL DAY TO SECOND", "RAW", "LONG", "LONG RAW", "CLOB", "NCLOB", "BLOB", "BFILE", "ROWID", "UROWID",
			"XMLTYPE", "VARRAY", "STRUCT")));
	private static final DataTypeFactory INSTANCE = new DataTypeFactory();
}
