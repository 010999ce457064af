package oracle.dbtools.query.filtering;

import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Narrows a query by a filter given as JSON (the {@code q} parameter of a collection).
 */
public interface ClauseBuilder {

	/**
	 * The query whose rows are those of the base query that pass the filter, and the values of its
	 * binds.
	 * 
	 * @param filterJson a JSON object; {@code {}} passes every row
	 * @throws IllegalArgumentException if the filter is not valid
	 */
	FilteredSQLQuery filterQuery(String baseSql, String filterJson);
}
