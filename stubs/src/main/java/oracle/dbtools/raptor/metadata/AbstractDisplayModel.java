// Stand-in for the SQL tooling library's display descriptions (outside code): a display (an object viewer) described in XML.
package oracle.dbtools.raptor.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.query.Query;

/**
 * A {@code <display>}: a view of objects of one type made of the rows of a query, with nested
 * detail displays. {@link XMLFactory} fills it from the element.
 *
 * @param <D> the type of the displays
 * @param <A> the type of the object actions
 */
public abstract class AbstractDisplayModel<D extends AbstractDisplayModel<D, A>, A extends AbstractObjectAction<?>> {

	public String getID() {
		return m_id;
	}

	/**
	 * The kind of viewer; null when the display does not name one.
	 */
	public String getType() {
		return m_type;
	}

	public String getStyle() {
		return m_style;
	}

	/**
	 * Whether the display is enabled; null when it does not say.
	 */
	public Boolean getEnable() {
		return m_enable;
	}

	/**
	 * Whether the rows of the display can be edited.
	 */
	public boolean isChangeable() {
		return m_changeable;
	}

	public String getObjectType() {
		return m_objectType;
	}

	public void setObjectType(String objectType) {
		m_objectType = objectType;
	}

	/**
	 * The kind of connection the display is for; null means any Oracle connection.
	 */
	public String getConnType() {
		return m_connType;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	/**
	 * The variants of the display's query.
	 */
	public List<Query> getQueries() {
		return m_queries;
	}

	/**
	 * The values of the display's {@code <CustomValues>}, by element name.
	 */
	public Map<String, String> getExtValues() {
		return m_extAttrs;
	}

	public D getParent() {
		return m_parent;
	}

	public void setParent(D parent) {
		m_parent = parent;
	}

	/**
	 * The detail displays.
	 */
	public List<D> getChildren() {
		return m_children;
	}

	protected String m_id;
	protected String m_type;
	protected String m_style;
	protected Boolean m_enable;
	protected boolean m_changeable;
	protected String m_objectType;
	protected String m_connType;
	protected String m_name;
	protected List<Query> m_queries = new ArrayList<Query>();
	protected Map<String, String> m_extAttrs = new LinkedHashMap<String, String>();
	protected final List<D> m_children = new ArrayList<D>();
	protected D m_parent;
}
