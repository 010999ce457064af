// Stand-in for the maker's XML parser (outside code): the parsed document, over the JDK's DOM.
package oracle.xml.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A document parsed by {@link DOMParser}.
 */
public class XMLDocument {

	XMLDocument(Document document) {
		this.document = document;
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	public NodeList getChildNodes() {
		return document.getChildNodes();
	}

	private final Document document;
}
