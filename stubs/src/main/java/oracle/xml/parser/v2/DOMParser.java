// Stand-in for the maker's XML parser (outside code): a DOM parser handing on to the JDK's.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML into a {@link XMLDocument}. CDATA sections are read as text. Without whitespace
 * preserved, text nodes of blanks only are dropped.
 */
public class DOMParser {

	public void setPreserveWhitespace(boolean preserveWhitespace) {
		this.preserveWhitespace = preserveWhitespace;
	}

	public void parse(URL url) throws XMLParseException, SAXException, IOException {
		try (InputStream in = url.openStream()) {
			InputSource source = new InputSource(in);
			source.setSystemId(url.toExternalForm());
			parse(source);
		}
	}

	public void parse(Reader reader) throws XMLParseException, SAXException, IOException {
		parse(new InputSource(reader));
	}

	/**
	 * The document of the last successful parse; null before it, or after a failed one.
	 */
	public XMLDocument getDocument() {
		return document;
	}

	private void parse(InputSource source) throws XMLParseException, SAXException, IOException {
		document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		factory.setExpandEntityReferences(false);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			Document parsed = builder.parse(source);
			if (!preserveWhitespace) {
				dropBlankText(parsed);
			}
			document = new XMLDocument(parsed);
		} catch (SAXParseException e) {
			throw new XMLParseException(e);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private static void dropBlankText(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				dropBlankText(child);
			}
			child = next;
		}
	}

	private boolean preserveWhitespace = true;
	private XMLDocument document;
}
