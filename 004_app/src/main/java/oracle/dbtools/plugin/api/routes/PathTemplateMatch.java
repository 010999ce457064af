package oracle.dbtools.plugin.api.routes;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The path template that dispatched a request, with the values its {@code :name} segments took.
 * The dispatcher stores it in the request as the attribute {@link #ATTRIBUTE}.
 */
public final class PathTemplateMatch {

	/**
	 * The name of the request attribute that holds the match.
	 */
	public static final String ATTRIBUTE = PathTemplateMatch.class.getName();

	/**
	 * @param parameters the values of the template's parameters, by name, as they are in the
	 *            (decoded) path
	 */
	public PathTemplateMatch(PathTemplate template, Map<String, String> parameters) {
		this.template = template;
		this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, String>(parameters));
	}

	/**
	 * The match stored in the request; null when there is none.
	 */
	public static PathTemplateMatch of(HttpServletRequest request) {
		Object match = request.getAttribute(ATTRIBUTE);
		return match instanceof PathTemplateMatch ? (PathTemplateMatch) match : null;
	}

	/**
	 * The {@link PathTemplate#name()} of the template.
	 */
	public String name() {
		return template.name();
	}

	public PathTemplate template() {
		return template;
	}

	/**
	 * The values of the parameters by name; a parameter that the template does not have is
	 * absent.
	 * 
	 * @param encoded true for the values URL-encoded (as in a URI), false for them as in the path
	 */
	public Map<String, String> parameters(boolean encoded) {
		if (!encoded) {
			return parameters;
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			try {
				values.put(parameter.getKey(), URLEncoder.encode(parameter.getValue(), "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return Collections.unmodifiableMap(values);
	}

	@Override
	public String toString() {
		return template.value() + " " + parameters;
	}

	private final PathTemplate template;
	private final Map<String, String> parameters;
}
