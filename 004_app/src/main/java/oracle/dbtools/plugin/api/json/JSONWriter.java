package oracle.dbtools.plugin.api.json;

import java.io.IOException;

/**
 * Writes a JSON document as a sequence of events. Output reaches the underlying stream or writer
 * at the latest when the outermost object or array is ended. No method but {@link #flush()}
 * declares a checked exception: a failure to write is thrown as an unchecked
 * {@link java.io.UncheckedIOException}.
 */
public interface JSONWriter {

	JSONWriter startObject();

	JSONWriter endObject();

	JSONWriter startArray();

	JSONWriter endArray();

	/**
	 * The name of the next property of the current object.
	 */
	JSONWriter propertyName(String name);

	/**
	 * A string value; null gives {@code null}.
	 */
	JSONWriter value(String value);

	/**
	 * A boolean value; null gives {@code null}.
	 */
	JSONWriter value(Boolean value);

	/**
	 * A number value; null gives {@code null}.
	 */
	JSONWriter value(Number value);

	/**
	 * The value {@code null}.
	 */
	JSONWriter nullValue();

	/**
	 * A property with a string value; null gives {@code null}.
	 */
	JSONWriter property(String name, String value);

	void flush() throws IOException;
}
