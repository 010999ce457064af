package oracle.dbtools.sdw.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Reads the JSON object in a request's body as parameters.
 */
@Provides
public class JSONRequestParameters {

	@Inject
	JSONRequestParameters(JSONObjects json) {
		this.json = json;
	}

	/**
	 * The top-level properties of the body's JSON object, each value as text (e.g. {@code true},
	 * {@code 12}); properties whose value is null are left out.
	 * 
	 * @throws BadRequestException if the body is not a JSON object
	 */
	public Map<String, String> extractParameters(HttpServletRequest request) throws IOException {
		StringWriter body = new StringWriter();
		Reader reader = request.getReader();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		Object document;
		try {
			document = json.read(body.toString());
		} catch (IOException e) {
			throw new BadRequestException(e);
		}
		if (!(document instanceof JSONObject)) {
			throw new BadRequestException(new IllegalArgumentException("The body must be a JSON object"));
		}
		JSONObject object = (JSONObject) document;
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (String name : object.propertyNames()) {
			Object value = object.get(name);
			if (value != null) {
				parameters.put(name, value.toString());
			}
		}
		return parameters;
	}

	private final JSONObjects json;
}
