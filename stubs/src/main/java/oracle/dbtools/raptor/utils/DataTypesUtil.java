// Stand-in for the SQL tooling library's utilities (outside code): normalises type names.
package oracle.dbtools.raptor.utils;

import java.util.Locale;

/**
 * Helpers for type names.
 */
public final class DataTypesUtil {

	/**
	 * The type name upper-cased, trimmed, with runs of blanks made single and no blanks around
	 * parentheses and commas: {@code " varchar2 ( 20  char ) "} gives {@code "VARCHAR2(20 CHAR)"}.
	 * Null stays null.
	 */
	public static String reformatDataTypeString(String type) {
		if (type == null) {
			return null;
		}
		String text = type.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
		return text.replaceAll(" ?([(),]) ?", "$1");
	}

	private DataTypesUtil() {
	}
}
