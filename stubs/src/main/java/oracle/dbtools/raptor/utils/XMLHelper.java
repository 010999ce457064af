// Stand-in for the SQL tooling library's utilities (outside code): reading DOM nodes.
package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for DOM nodes.
 */
public final class XMLHelper {

	/**
	 * The value of the node's attribute, or null when the node is not an element or has no such
	 * attribute.
	 */
	public static String getAttributeNode(Node node, String name) {
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return null;
		}
		return ((Element) node).getAttribute(name);
	}

	/**
	 * The child elements of the node with the name, in document order.
	 */
	public static List<Element> getChildElements(Node node, String name) {
		List<Element> elements = new ArrayList<Element>();
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && child.getNodeName().equals(name)) {
					elements.add((Element) child);
				}
			}
		}
		return elements;
	}

	/**
	 * The text of the first child element with the name, trimmed; null when there is none.
	 */
	public static String getChildText(Node node, String name) {
		List<Element> elements = getChildElements(node, name);
		return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
	}

	private XMLHelper() {
	}
}
