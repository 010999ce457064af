// Stand-in for the SQL tooling library's data types (outside code): the metadata of a procedure argument.
package oracle.dbtools.raptor.datatypes.metadata;

import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * A procedure argument's metadata.
 */
public interface ArgMetadata {

	/**
	 * The argument's name with its type metadata, made by the factory.
	 */
	NamedValue<TypeMetadata> extractTypeMetadata(DataTypeFactory factory);
}
