// Stand-in for the SQL tooling library's queries (outside code): one variant of a query described in XML.
package oracle.dbtools.raptor.query;

import java.util.List;

import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.raptor.utils.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A {@code <query>} element: its SQL (the text of its {@code <sql>} child, or else its own text)
 * and the databases it is written for: the attribute {@code dbtype} (a product name, any when
 * absent) and the attributes {@code minversion} and {@code maxversion} (inclusive, such as
 * {@code 12.1}; open when absent).
 */
public class Query {

	Query(Element element) {
		String sql = XMLHelper.getChildText(element, "sql");
		this.sql = sql != null ? sql : element.getTextContent().trim();
		this.dbType = blankAsNull(element.getAttribute("dbtype"));
		this.minVersion = version(element.getAttribute("minversion"));
		this.maxVersion = version(element.getAttribute("maxversion"));
	}

	public String getSql() {
		return sql;
	}

	/**
	 * The queries of a {@code <queries>} or {@code <display>} element (see
	 * {@link QueryUtils#getQueries(Node)}).
	 */
	public static List<Query> getQueries(Node node) {
		return QueryUtils.getQueries(node);
	}

	/**
	 * The query of a {@code <query>} element; or, of the queries of a {@code <queries>} or
	 * {@code <display>} element, the one that suits the connection (the first when no connection
	 * is given or none suits). Null when there is none.
	 */
	public static Query getQuery(Node node, DefaultConnectionIdentifier connId) {
		if (node instanceof Element && "query".equals(node.getNodeName())) {
			return new Query((Element) node);
		}
		List<Query> queries = QueryUtils.getQueries(node);
		Query query = connId == null ? null : QueryUtils.getQuery(queries, connId, false, false);
		return query != null || queries.isEmpty() ? query : queries.get(0);
	}

	/**
	 * Whether the query is written for the connection's database. A query with a version range
	 * does not suit a connection of unknown version.
	 */
	boolean suits(DefaultConnectionIdentifier connId) {
		if (dbType != null && !dbType.equalsIgnoreCase(connId.getDatabaseType())) {
			return false;
		}
		if (minVersion == null && maxVersion == null) {
			return true;
		}
		if (connId.getMajorVersion() < 0) {
			return false;
		}
		int[] version = { connId.getMajorVersion(), Math.max(0, connId.getMinorVersion()) };
		return (minVersion == null || compare(version, minVersion) >= 0) && (maxVersion == null || compare(version, maxVersion) <= 0);
	}

	/**
	 * Orders queries by their lowest version, a query without one first.
	 */
	static int compareMinVersions(Query a, Query b) {
		if (a.minVersion == null || b.minVersion == null) {
			return a.minVersion == null ? (b.minVersion == null ? 0 : -1) : 1;
		}
		return compare(a.minVersion, b.minVersion);
	}

	private static int compare(int[] a, int[] b) {
		return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
	}

	private static int[] version(String text) {
		text = blankAsNull(text);
		if (text == null) {
			return null;
		}
		String[] parts = text.split("\\.");
		return new int[] { Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0 };
	}

	private static String blankAsNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}

	@Override
	public String toString() {
		return sql;
	}

	private final String sql;
	private final String dbType;
	private final int[] minVersion;
	private final int[] maxVersion;
}
