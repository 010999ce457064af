// Stand-in for the SQL tooling library's queries (outside code): a result column declared in XML.
package oracle.dbtools.raptor.query;

import org.w3c.dom.Element;

/**
 * A {@code <column id="NAME" type="...">} declaration.
 */
public class Column {

	Column(Element element) {
		this.name = element.getAttribute("id");
		this.type = element.getAttribute("type");
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	private final String name;
	private final String type;
}
