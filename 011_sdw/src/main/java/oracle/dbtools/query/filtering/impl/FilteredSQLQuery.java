package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query narrowed by a filter: its SQL and the values of the named binds ({@code :name}) the
 * filter added.
 */
public final class FilteredSQLQuery {

	public FilteredSQLQuery(String query, Map<String, Object> values) {
		this.query = query;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(values));
	}

	public String query() {
		return query;
	}

	/**
	 * The values of the filter's binds, by bind name (without the colon).
	 */
	public Map<String, Object> values() {
		return values;
	}

	@Override
	public String toString() {
		return query + " " + values;
	}

	private final String query;
	private final Map<String, Object> values;
}
