// Stand-in for the SQL tooling library's data types (outside code): the source of the connection a bind context uses (no member is called).
package oracle.dbtools.raptor.datatypes;

/**
 * Gives the connection that values are bound on.
 */
public interface DataTypeConnectionProvider {
}
