// Stand-in for the SQL tooling library's queries (outside code): a file of queries keyed by id.
package oracle.dbtools.raptor.query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DefaultConnectionIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The queries of an XML file: every element with an {@code id} attribute and {@code <query>}
 * children (for example {@code <queries id="TableDDL"><query>...</query></queries>}) is a query
 * with several variants, by id. Each file is read once.
 */
public final class QueryXMLSupport {

	/**
	 * The queries of the resource; a resource that is missing or not readable XML has none.
	 */
	public static QueryXMLSupport getQueryXMLSupport(MetaResource xmlFile) {
		return FILES.computeIfAbsent(xmlFile, QueryXMLSupport::new);
	}

	private QueryXMLSupport(MetaResource xmlFile) {
		URL url = xmlFile.toURL();
		if (url != null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			try (InputStream in = url.openStream()) {
				Document document = factory.newDocumentBuilder().parse(in);
				NodeList elements = document.getElementsByTagName("*");
				for (int i = 0; i < elements.getLength(); ++i) {
					Element element = (Element) elements.item(i);
					List<Query> variants = QueryUtils.getQueries(element);
					if (element.hasAttribute("id") && !variants.isEmpty()) {
						queries.put(element.getAttribute("id"), variants);
					}
				}
			} catch (IOException | RuntimeException | ParserConfigurationException | SAXException e) {
				// no queries
			}
		}
	}

	/**
	 * The variant of the query that suits the connection, or its first variant when none does;
	 * null when the file has no query of the id.
	 */
	public Query getQuery(String queryId, Connection conn) {
		List<Query> variants = queries.get(queryId);
		if (variants == null) {
			return null;
		}
		Query query = QueryUtils.getQuery(variants, DefaultConnectionIdentifier.createIdentifier(conn), false, false);
		return query != null ? query : variants.get(0);
	}

	private static final Map<MetaResource, QueryXMLSupport> FILES = new ConcurrentHashMap<MetaResource, QueryXMLSupport>();
	private final Map<String, List<Query>> queries = new HashMap<String, List<Query>>();
}
