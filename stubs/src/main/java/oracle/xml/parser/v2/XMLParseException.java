// Stand-in for the maker's XML parser (outside code): the parse error of DOMParser.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * A document that is not well-formed XML.
 */
public class XMLParseException extends SAXParseException {

	private static final long serialVersionUID = 1L;

	public XMLParseException(SAXParseException cause) {
		super(cause.getMessage(), cause.getPublicId(), cause.getSystemId(), cause.getLineNumber(), cause.getColumnNumber(), cause);
	}
}
