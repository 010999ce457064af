// Stand-in for the SQL tooling library's data types (outside code): a named, typed parameter with its binding mode.
package oracle.dbtools.raptor.datatypes;

/**
 * A parameter of a statement: name, type and binding mode.
 */
public class DataParameter {

	DataParameter(String name, DataType type, BindingMode mode) {
		this.name = name;
		this.type = type;
		this.mode = mode;
	}

	@Override
	public String toString() {
		return name + " " + mode + " " + type;
	}

	private final String name;
	private final DataType type;
	private final BindingMode mode;
}
