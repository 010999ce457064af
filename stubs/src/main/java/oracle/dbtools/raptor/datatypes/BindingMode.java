// Stand-in for the SQL tooling library's data types (outside code): the direction a parameter is bound in.
package oracle.dbtools.raptor.datatypes;

/**
 * The direction of a bound parameter.
 */
public enum BindingMode {
	IN, OUT, IN_OUT
}
