// Stand-in for the SQL tooling library's display descriptions (outside code): builds displays from their XML.
package oracle.dbtools.raptor.metadata;

import oracle.dbtools.raptor.query.QueryUtils;
import oracle.dbtools.raptor.utils.XLIFFHelper;
import oracle.dbtools.raptor.utils.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a display from its {@code <display>} element:
 *
 * <pre>
 * &lt;display id="..." type="..." style="..." enable="true" changeable="false" objectType="TABLE" connType="Oracle"&gt;
 *   &lt;name&gt;Columns&lt;/name&gt;
 *   &lt;queries&gt;&lt;query minversion="..." maxversion="..."&gt;&lt;sql&gt;select ... :OWNER ...&lt;/sql&gt;&lt;/query&gt;&lt;/queries&gt;
 *   &lt;CustomValues&gt;&lt;editorClass&gt;...&lt;/editorClass&gt;&lt;/CustomValues&gt;
 *   &lt;display&gt;... a detail display ...&lt;/display&gt;
 * &lt;/display&gt;
 * </pre>
 *
 * Subclasses make the objects and may complete each display in
 * {@link #initDisplayModelPost(Node, ClassLoader, XLIFFHelper, AbstractDisplayModel)}, which runs
 * for a display after it is filled and before its details are made (a detail's parent is set
 * before its hook runs).
 *
 * @param <D> the type of the displays
 * @param <A> the type of the object actions
 * @param <P> the type of the prompts of the actions
 */
public abstract class XMLFactory<D extends AbstractDisplayModel<D, A>, A extends AbstractObjectAction<P>, P extends AbstractObjectActionPrompt> {

	protected abstract D newDisplayModel(Node domNode, ClassLoader cl, XLIFFHelper xliff);

	protected abstract A newObjectAction(Node domNode, ClassLoader cl, XLIFFHelper xliff);

	protected abstract P newObjectActionPrompt(Node domNode, ClassLoader cl, XLIFFHelper xliff);

	/**
	 * Completes a display after it is filled from its element; does nothing here.
	 */
	protected void initDisplayModelPost(Node domNode, ClassLoader cl, XLIFFHelper xliff, D dm) {
	}

	public D createDisplayModel(Node displayNode, ClassLoader cl, XLIFFHelper xliff) {
		return createDisplayModel(displayNode, cl, xliff, null);
	}

	private D createDisplayModel(Node node, ClassLoader cl, XLIFFHelper xliff, D parent) {
		D dm = newDisplayModel(node, cl, xliff);
		dm.setParent(parent);
		dm.m_id = blankAsNull(XMLHelper.getAttributeNode(node, "id"));
		dm.m_type = blankAsNull(XMLHelper.getAttributeNode(node, "type"));
		dm.m_style = blankAsNull(XMLHelper.getAttributeNode(node, "style"));
		String enable = blankAsNull(XMLHelper.getAttributeNode(node, "enable"));
		dm.m_enable = enable == null ? null : Boolean.valueOf(enable);
		dm.m_changeable = Boolean.parseBoolean(XMLHelper.getAttributeNode(node, "changeable"));
		dm.m_objectType = blankAsNull(XMLHelper.getAttributeNode(node, "objectType"));
		dm.m_connType = blankAsNull(XMLHelper.getAttributeNode(node, "connType"));
		dm.m_name = XMLHelper.getChildText(node, "name");
		dm.m_queries = QueryUtils.getQueries(node);
		for (Element values : XMLHelper.getChildElements(node, "CustomValues")) {
			for (Node value = values.getFirstChild(); value != null; value = value.getNextSibling()) {
				if (value instanceof Element) {
					dm.m_extAttrs.put(value.getNodeName(), value.getTextContent().trim());
				}
			}
		}
		initDisplayModelPost(node, cl, xliff, dm);
		for (Element detail : XMLHelper.getChildElements(node, "display")) {
			dm.m_children.add(createDisplayModel(detail, cl, xliff, dm));
		}
		return dm;
	}

	/**
	 * The text, or "" for null.
	 */
	protected static String notNull(String text) {
		return text == null ? "" : text;
	}

	private static String blankAsNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}
}
