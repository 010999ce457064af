/*
 * Reads a whole string as exactly one JSON value with Jackson's streaming parser, closed by
 * try-with-resources. value maps the current token and recurses for nested content: objects become
 * JSONProperties backed by a LinkedHashMap, arrays ArrayLists, and scalars Java strings, numbers
 * and booleans. read refuses empty text and any token after the value.
 */
package oracle.dbtools.json.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * The {@link JSONObjects} service.
 */
@Provides
public class JSONObjectsProvider implements JSONObjects {

	@Inject
	public JSONObjectsProvider() {
	}

	@Override
	public Object read(String jsonText) throws IOException {
		try (JsonParser parser = FACTORY.createParser(jsonText)) {
			Object value = value(parser, parser.nextToken());
			// A second value after the first, as in "1 2", is refused instead of being ignored.
			if (parser.nextToken() != null) {
				throw new JsonParseException(parser, "Text follows the JSON value");
			}
			return value;
		}
	}

	private static Object value(JsonParser parser, JsonToken token) throws IOException {
		if (token == null) {
			throw new JsonParseException(parser, "No JSON value");
		}
		switch (token) {
		case START_OBJECT:
			JSONProperties object = new JSONProperties();
			// The loop ends at END_OBJECT; if a name repeats, the later value replaces the earlier
			// one at the first position.
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				object.values.put(name, value(parser, parser.nextToken()));
			}
			return object;
		case START_ARRAY:
			List<Object> array = new ArrayList<Object>();
			for (JsonToken next = parser.nextToken(); next != JsonToken.END_ARRAY; next = parser.nextToken()) {
				array.add(value(parser, next));
			}
			return array;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
		case VALUE_NUMBER_FLOAT:
			// Jackson returns the smallest fitting type for whole numbers, Integer, Long or
			// BigInteger, and Double for decimals by default.
			return parser.getNumberValue();
		case VALUE_TRUE:
		case VALUE_FALSE:
			return parser.getBooleanValue();
		case VALUE_NULL:
			return null;
		default:
			// Covers tokens that cannot begin a value, such as an end marker or field name where a
			// value is due.
			throw new JsonParseException(parser, "Unexpected " + token);
		}
	}

	/**
	 * A JSON object: its properties in the order read.
	 */
	private static final class JSONProperties implements JSONObject {

		@Override
		public Iterable<String> propertyNames() {
			// The key set is a live view in read order.
			return values.keySet();
		}

		@Override
		public Object get(String name) {
			return values.get(name);
		}

		@Override
		public String toString() {
			return values.toString();
		}

		private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	}

	private static final JsonFactory FACTORY = new JsonFactory();
}
