// Stand-in for the SQL tooling library's data types (outside code): a resolved database type.
package oracle.dbtools.raptor.datatypes;

/**
 * A database type, resolved from its {@link TypeMetadata}.
 */
public class DataType {

	DataType(TypeMetadata metadata) {
		this.metadata = metadata;
	}

	TypeMetadata metadata() {
		return metadata;
	}

	/**
	 * The type's name: the owner-qualified name of a user-defined type, else the base type.
	 */
	@Override
	public String toString() {
		Object name = metadata.get(TypeMetadata.Attribute.TYPE_NAME);
		Object owner = metadata.get(TypeMetadata.Attribute.TYPE_OWNER);
		if (name == null) {
			return String.valueOf(metadata.get(TypeMetadata.Attribute.BASE_TYPE));
		}
		return owner == null ? name.toString() : owner + "." + name;
	}

	private final TypeMetadata metadata;
}
