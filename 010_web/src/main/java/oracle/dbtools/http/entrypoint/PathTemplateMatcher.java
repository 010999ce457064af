package oracle.dbtools.http.entrypoint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Matches request paths against {@link oracle.dbtools.plugin.api.http.annotations.PathTemplate}
 * values. The path and the template must have the same segments: a template segment
 * {@code :name} matches any one non-empty segment, every other segment must be equal, and so a
 * trailing slash must be on both or on neither. A last template segment {@code *} matches the rest
 * of the path, which may be empty.
 */
final class PathTemplateMatcher {

    /**
     * The values of the template's {@code :name} segments, by name, when the path matches; null
     * when it does not.
     */
    static Map<String, String> match(String template, String path) {
        String[] expected = template.split("/", -1);
        String[] actual = path.split("/", -1);
        int segments = "*".equals(expected[expected.length - 1]) ? expected.length - 1 : expected.length;
        if (segments < expected.length ? actual.length < expected.length : expected.length != actual.length) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (int i = 0; i < segments; ++i) {
            if (expected[i].length() > 1 && expected[i].charAt(0) == ':') {
                if (actual[i].isEmpty()) {
                    return null;
                }
                parameters.put(expected[i].substring(1), actual[i]);
            }
            else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return parameters;
    }

    private PathTemplateMatcher() {
    }
}
