package oracle.dbtools.raptor.query;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.xml.parser.v2.DOMParser;

public class QueryUtilsTest {

	@Test
	public void theQueryOfTheHighestVersionThatSuitsIsChosen() throws Exception {
		DOMParser parser = new DOMParser();
		parser.setPreserveWhitespace(false);
		parser.parse(new StringReader("<display><queries>"
				+ "<query><sql>A</sql></query>"
				+ "<query minversion=\"12.1\"><sql><![CDATA[B :OWNER]]></sql></query>"
				+ "<query minversion=\"23\"><sql>C</sql></query>"
				+ "<query dbtype=\"Other\"><sql>D</sql></query>"
				+ "</queries></display>"));
		List<Query> queries = QueryUtils.getQueries(parser.getDocument().getDocumentElement());
		assertEquals(4, queries.size());
		assertEquals("B :OWNER", QueryUtils.getQuery(queries, identifier(19, 3), false, false).getSql());
		assertEquals("A", QueryUtils.getQuery(queries, identifier(11, 2), false, false).getSql());
		assertEquals("A", QueryUtils.getQuery(queries, DefaultConnectionIdentifier.createIdentifier(null), false, false).getSql());
	}

	private static DefaultConnectionIdentifier identifier(int major, int minor) {
		DatabaseMetaData md = (DatabaseMetaData) Proxy.newProxyInstance(getLoader(), new Class<?>[] { DatabaseMetaData.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getDatabaseProductName":
						return "Oracle";
					case "getDatabaseMajorVersion":
						return major;
					default:
						return minor;
					}
				});
		Connection conn = (Connection) Proxy.newProxyInstance(getLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> md);
		return DefaultConnectionIdentifier.createIdentifier(conn);
	}

	private static ClassLoader getLoader() {
		return QueryUtilsTest.class.getClassLoader();
	}
}
