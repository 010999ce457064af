// Stand-in for the SQL tooling library's data types (outside code): a value with a name.
package oracle.dbtools.raptor.datatypes;

/**
 * A value and its name.
 */
public class NamedValue<T> {

	public NamedValue(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}

	private final String name;
	private final T value;
}
