package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the {@code <script>} elements of an installer's XML file.
 */
public final class ScriptXML {

	/**
	 * The values of the script's {@code <argument>} child elements, in order: the installer
	 * parameter named by the {@code param} attribute, else the {@code value} attribute, else the
	 * element's text.
	 * 
	 * @throws IllegalStateException if a named parameter is not given
	 */
	public static List<String> getArguments(String scriptName, Node scriptNode, Map<String, String> params, String xmlName) {
		List<String> args = new ArrayList<String>();
		NodeList children = scriptNode.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE || !"argument".equals(child.getNodeName())) {
				continue;
			}
			Element argument = (Element) child;
			if (argument.hasAttribute("param")) {
				String param = argument.getAttribute("param");
				String value = params.get(param);
				if (value == null) {
					throw new IllegalStateException(InstallerMessages.format("NOTFOUND", "PARAMETER", param, xmlName + " (" + scriptName + ")"));
				}
				args.add(value);
			} else if (argument.hasAttribute("value")) {
				args.add(argument.getAttribute("value"));
			} else {
				args.add(argument.getTextContent().trim());
			}
		}
		return args;
	}

	private ScriptXML() {
	}
}
