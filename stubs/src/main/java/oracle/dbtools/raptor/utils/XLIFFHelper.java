// Stand-in for the SQL tooling library's utilities (outside code): translations of the texts of XML descriptions.
package oracle.dbtools.raptor.utils;

/**
 * Translations of the texts of an XML description.
 */
public class XLIFFHelper {
}
