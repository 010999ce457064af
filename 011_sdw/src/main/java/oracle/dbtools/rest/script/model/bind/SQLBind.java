package oracle.dbtools.rest.script.model.bind;

import java.util.Locale;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;

/**
 * A bind of a REST-enabled SQL request: its name, its value as given, its database type name
 * (e.g. {@code VARCHAR2}, {@code NUMBER}, {@code DATE}) and its direction.
 */
public class SQLBind {

	public SQLBind(String name, Object value, String typeName, ParameterAccess access) {
		this.name = name;
		this.value = value;
		this.typeName = typeName == null ? "VARCHAR2" : typeName.trim().toUpperCase(Locale.ROOT);
		this.access = access == null ? ParameterAccess.IN : access;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value as given in the request: a String, Number, Boolean or null.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The database type name, upper case; VARCHAR2 when none is given.
	 */
	public String getTypeName() {
		return typeName;
	}

	public DataType getDataType() {
		DataTypeFactory factory = DataTypeFactory.getLocalInstance();
		return factory.getDataType(null, factory.getTypeMetadata(null, typeName));
	}

	public ParameterAccess getAccess() {
		return access;
	}

	@Override
	public String toString() {
		return name + " " + typeName + " " + access + " = " + value;
	}

	private final String name;
	private final Object value;
	private final String typeName;
	private final ParameterAccess access;
}
