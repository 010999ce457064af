package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads XML documents.
 */
public final class XPaths {

	/**
	 * The DOM of the XML document read from the stream; the stream is not closed.
	 */
	public static Document parse(InputStream in) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	private XPaths() {
	}
}
