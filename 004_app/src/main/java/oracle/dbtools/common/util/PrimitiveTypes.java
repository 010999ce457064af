package oracle.dbtools.common.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Conversions between text and the boxed primitive types.
 */
public final class PrimitiveTypes {

	/**
	 * Converts the text, trimmed, to {@code type} ({@code String}, or a type with a static
	 * {@code valueOf(String)} such as {@code Integer} or {@code Boolean}).
	 *
	 * @return null for null text
	 * @throws NumberFormatException if a number type is asked for and the text is not one
	 */
	public static <T> T valueOf(CharSequence text, Class<T> type) {
		if (text == null) {
			return null;
		}
		if (type == String.class) {
			return type.cast(text.toString());
		}
		try {
			return type.cast(type.getMethod("valueOf", String.class).invoke(null, text.toString().trim()));
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalArgumentException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot convert text to " + type.getName(), e);
		}
	}

	/**
	 * The text of the value, or null for null.
	 */
	public static String string(Object value) {
		return value == null ? null : value.toString();
	}

	private PrimitiveTypes() {
	}
}
