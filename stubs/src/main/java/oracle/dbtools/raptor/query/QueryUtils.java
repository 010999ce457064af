// Stand-in for the SQL tooling library's queries (outside code): reading queries from XML and choosing the one that suits a connection.
package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.raptor.utils.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the {@code <query>}, {@code <binds>} and {@code <columns>} elements of XML
 * descriptions.
 */
public final class QueryUtils {

	/**
	 * The {@code <query>} children of the node, and those of its {@code <queries>} children, in
	 * document order. Nested {@code <display>} elements are not searched.
	 */
	public static List<Query> getQueries(Node node) {
		List<Query> queries = new ArrayList<Query>();
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child instanceof Element)) {
					continue;
				}
				if ("query".equals(child.getNodeName())) {
					queries.add(new Query((Element) child));
				} else if ("queries".equals(child.getNodeName())) {
					queries.addAll(getQueries(child));
				}
			}
		}
		return queries;
	}

	/**
	 * Of the queries that suit the connection, the one written for the highest version (the first
	 * of equals); null when none suits. This stand-in has no variants over the DBA views and no
	 * cache, so {@code prependDBA} and {@code cacheOnlyCheck} change nothing.
	 */
	public static Query getQuery(List<Query> queries, DefaultConnectionIdentifier connId, boolean prependDBA, boolean cacheOnlyCheck) {
		Query best = null;
		if (queries != null) {
			for (Query query : queries) {
				if (query.suits(connId) && (best == null || Query.compareMinVersions(query, best) > 0)) {
					best = query;
				}
			}
		}
		return best;
	}

	/**
	 * The query of a {@code <query>} element.
	 */
	public static Query getQuery(Node queryNode) {
		return new Query((Element) queryNode);
	}

	/**
	 * The {@code <bind>} declarations of the node's {@code <binds>} child.
	 */
	public static List<Bind> getNodeBinds(Node node) {
		List<Bind> binds = new ArrayList<Bind>();
		for (Element group : XMLHelper.getChildElements(node, "binds")) {
			for (Element bind : XMLHelper.getChildElements(group, "bind")) {
				binds.add(new Bind(bind));
			}
		}
		return binds;
	}

	/**
	 * The {@code <column>} declarations of the node's {@code <columns>} child.
	 */
	public static List<Column> getNodeCols(Node node) {
		List<Column> columns = new ArrayList<Column>();
		for (Element group : XMLHelper.getChildElements(node, "columns")) {
			for (Element column : XMLHelper.getChildElements(group, "column")) {
				columns.add(new Column(column));
			}
		}
		return columns;
	}

	private QueryUtils() {
	}
}
