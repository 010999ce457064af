package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with placeholders {@code ${name}}, parsed once. Encoding replaces each placeholder whose
 * name is a key of the values by the value (null gives nothing); other placeholders stay as
 * written.
 */
public class Template {

	public Template(String text) {
		int from = 0;
		while (from < text.length()) {
			int start = text.indexOf("${", from);
			int end = start < 0 ? -1 : text.indexOf('}', start + 2);
			if (end < 0) {
				parts.add(text.substring(from));
				break;
			}
			parts.add(text.substring(from, start));
			names.add(text.substring(start + 2, end));
			from = end + 1;
		}
	}

	public String encode(Map<String, String> values) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.size(); ++i) {
			b.append(parts.get(i));
			if (i < names.size()) {
				String name = names.get(i);
				if (values.containsKey(name)) {
					String value = values.get(name);
					b.append(value == null ? "" : value);
				} else {
					b.append("${").append(name).append('}');
				}
			}
		}
		return b.toString();
	}

	// parts.get(i) is the text before names.get(i); a last part may follow the last name.
	private final List<String> parts = new ArrayList<String>();
	private final List<String> names = new ArrayList<String>();
}
