/*
 * Collects named values in insertion order through chained p calls, then hands them out as a map
 * or writes such a map as one JSON object. build copies the collected properties into a new
 * unmodifiable map, so later p calls on the same builder do not change a map already built. render
 * takes the formatter's Jackson generator, writes the map's entries in their iteration order as
 * the fields of one object, and flushes.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Builds one JSON object, property by property, in the order given.
 */
public final class JSONBuilder {

	private JSONBuilder(JSONOptions options) {
		this.options = options;
	}

	/**
	 * Starts an object.
	 */
	public static JSONBuilder o(JSONOptions options) {
		return new JSONBuilder(options);
	}

	public JSONBuilder p(String name, String value) {
		// Putting a name that is already present replaces its value but keeps the name at its
		// first position.
		properties.put(name, value);
		return this;
	}

	public JSONBuilder p(String name, int value) {
		properties.put(name, value);
		return this;
	}

	public JSONBuilder p(String name, Boolean value) {
		properties.put(name, value);
		return this;
	}

	public JSONOptions options() {
		return options;
	}

	/**
	 * @return the properties, by name
	 */
	public Map<String, Object> build() {
		// The copy is what makes the result independent of further p calls on this builder.
		return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
	}

	/**
	 * Writes the object as JSON text and flushes the formatter.
	 */
	public static void render(JSONFormatter formatter, JSONOptions options, Map<String, Object> object) {
		JsonGenerator out = formatter.generator();
		try {
			out.writeStartObject();
			for (Map.Entry<String, Object> property : object.entrySet()) {
				out.writeFieldName(property.getKey());
				// The values that p stores are strings, integers, booleans or null, which the
				// generator writes without an object codec, with null as JSON null.
				out.writeObject(property.getValue());
			}
			out.writeEndObject();
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private final JSONOptions options;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
}
