// Stand-in for the SQL tooling library's data types (outside code): the description of a database type by its attributes.
package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A database type described by attributes such as its base type, precision and scale.
 */
public class TypeMetadata {

	/**
	 * The attributes of a type.
	 */
	public enum Attribute {
		BASE_TYPE, DATA_PRECISION, DATA_SCALE, TYPE_OWNER, TYPE_NAME, CHAR_LENGTH, CHAR_USED
	}

	TypeMetadata(Map<Attribute, Object> attributes) {
		this.attributes = attributes.isEmpty() ? Collections.<Attribute, Object>emptyMap()
				: Collections.unmodifiableMap(new EnumMap<Attribute, Object>(attributes));
	}

	Object get(Attribute attribute) {
		return attributes.get(attribute);
	}

	@Override
	public String toString() {
		return "TypeMetadata " + attributes;
	}

	private final Map<Attribute, Object> attributes;
}
