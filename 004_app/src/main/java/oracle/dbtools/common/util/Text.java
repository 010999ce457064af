package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for text.
 */
public final class Text {

	/**
	 * Splits a comma-separated list into its trimmed, non-empty items; null gives none.
	 */
	public static String[] commaDelimited(String text) {
		List<String> items = new ArrayList<String>();
		if (text != null) {
			for (String item : text.split(",")) {
				item = item.trim();
				if (!item.isEmpty()) {
					items.add(item);
				}
			}
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * The text of UTF-8 bytes.
	 */
	public static String toString(byte[] bytes) {
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The character encoding of requests that do not declare one.
	 */
	public static String defaultEncoding() {
		return "UTF-8";
	}

	/**
	 * Escapes the characters that are markup in HTML text and attribute values; null stays null.
	 */
	public static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	private Text() {
	}
}
