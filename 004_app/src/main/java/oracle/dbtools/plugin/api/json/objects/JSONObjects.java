package oracle.dbtools.plugin.api.json.objects;

import java.io.IOException;

/**
 * The service that reads JSON text into objects.
 */
public interface JSONObjects {

	/**
	 * Reads one JSON value: an object is a {@link JSONObject}, an array a {@link java.util.List},
	 * a string a String, a number a Number, true and false a Boolean, and null is null.
	 */
	Object read(String jsonText) throws IOException;
}
