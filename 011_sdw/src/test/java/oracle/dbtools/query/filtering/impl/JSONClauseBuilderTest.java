/*
 * Checks that JSONClauseBuilder turns a JSON filter into a wrapped query whose values are all bind
 * placeholders, and that malformed or unsupported filters throw IllegalArgumentException.
 */
package oracle.dbtools.query.filtering.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import oracle.dbtools.sdw.SDWXMLDisplay;

public class JSONClauseBuilderTest {

	private final JSONClauseBuilder builder = new JSONClauseBuilder();

	@Test
	public void filterNarrowsTheBaseQueryWithBoundValues() throws Exception {
		assertEquals("select * from t", builder.filterQuery("select * from t", "{}").query());

		// The ename value carries a quote and a comment marker, yet it appears only as bind QF1;
		// placeholders are numbered in the filter's order, and $in gets one per element, so
		// [10,20] becomes :QF4, :QF5.
		FilteredSQLQuery filtered = builder.filterQuery("select * from t",
				"{\"ename\":\"x' or 1=1 --\",\"$or\":[{\"sal\":{\"$gte\":10,\"$lt\":20}},{\"comm\":null}],"
						+ "\"deptno\":{\"$in\":[10,20]},\"$orderby\":{\"ename\":\"desc\"}}");
		assertEquals("SELECT * FROM (\nselect * from t\n) QF WHERE QF.\"ENAME\" = :QF1"
				+ " AND ((QF.\"SAL\" >= :QF2 AND QF.\"SAL\" < :QF3) OR (QF.\"COMM\" IS NULL))"
				+ " AND QF.\"DEPTNO\" IN (:QF4, :QF5) ORDER BY QF.\"ENAME\" DESC", filtered.query());
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("QF1", "x' or 1=1 --");
		// JSON numbers are expected back as BigDecimal values.
		values.put("QF2", new BigDecimal(10));
		values.put("QF3", new BigDecimal(20));
		values.put("QF4", new BigDecimal(10));
		values.put("QF5", new BigDecimal(20));
		assertEquals(values, filtered.values());

		// several q parameters must all hold
		assertEquals("{ \"$and\" : [ {\"a\":1}, {\"b\":2} ] }", SDWXMLDisplay.getFilterString(new String[] { "{\"a\":1}", "{\"b\":2}" }));
	}

	@Test
	public void invalidFiltersAreRefused() {
		for (String filter : Arrays.asList("[1]", "{\"a\":", "{\"a b\":1}", "{\"a\":{\"$near\":1}}", "{\"a\":{\"$between\":[1]}}",
				"{\"$orderby\":{\"a\":\"up\"}}", "{\"a\":[1]}")) {
			// Each filter must be refused, and fail names any filter that gets through.
			try {
				builder.filterQuery("select * from t", filter);
				fail(filter);
			} catch (IllegalArgumentException e) {
				// refused
			}
		}
	}
}
