/*
 * Turns a JSON filter into SQL that wraps the base query as the inline view QF, adding a WHERE
 * from the filter's conditions and an ORDER BY from its top-level $orderby. filterQuery parses the
 * text and hands the object to a fresh Builder. In the Builder, and, junction, column and
 * comparison recurse through the object and return SQL text, while bind records each literal in
 * the values map under the next QF<n> name. A new Builder for each call restarts the numbering at
 * QF1, and its map becomes the binds of the result.
 */
package oracle.dbtools.query.filtering.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * Builds the filter from a JSON object whose members are all met:
 * <ul>
 * <li>{@code "column": value}: the column equals the value (a JSON string, number or boolean);
 * {@code null} means the column is null;</li>
 * <li>{@code "column": {"$op": value, ...}}: each comparison holds, {@code $op} one of
 * {@code $eq, $ne, $lt, $lte, $gt, $gte, $like} (with a value), {@code $null, $notnull} (any
 * value), {@code $in} (an array), {@code $between} (an array of two);</li>
 * <li>{@code "$and": [filter, ...]} and {@code "$or": [filter, ...]};</li>
 * <li>{@code "$orderby": {"column": "asc" | "desc", ...}}: the order of the rows.</li>
 * </ul>
 * Column names are those of the base query's columns, matched without regard to case. Values are
 * never written into the SQL: each is a named bind {@code :QF<n>}.
 */
@Provides
public class JSONClauseBuilder implements ClauseBuilder {

	@Override
	public FilteredSQLQuery filterQuery(String baseSql, String filterJson) {
		JsonNode filter;
		try {
			// Null, empty or blank text means no filter, so the base SQL comes back unchanged.
			filter = filterJson == null || filterJson.trim().isEmpty() ? null : MAPPER.readTree(filterJson);
		} catch (IOException e) {
			throw new IllegalArgumentException("The filter is not valid JSON: " + e.getMessage(), e);
		}
		// A JSON array, string or number parses but is refused here.
		if (filter != null && !filter.isObject()) {
			throw new IllegalArgumentException("The filter is not a JSON object: " + filterJson);
		}
		Builder builder = new Builder();
		String where = filter == null ? "" : builder.and(filter);
		String orderBy = filter == null ? "" : builder.orderBy(filter.get("$orderby"));
		// {} or a filter holding only empty $and/$or arrays builds no clause, so the base SQL is
		// returned as is with no binds.
		if (where.isEmpty() && orderBy.isEmpty()) {
			return new FilteredSQLQuery(baseSql, builder.values);
		}
		// Example: {"id": 5} gives SELECT * FROM (\n<base>\n) QF WHERE QF."ID" = :QF1, with QF1
		// bound to 5.
		StringBuilder sql = new StringBuilder("SELECT * FROM (\n").append(baseSql).append("\n) QF");
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(where);
		}
		if (!orderBy.isEmpty()) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return new FilteredSQLQuery(sql.toString(), builder.values);
	}

	private static final class Builder {

		/**
		 * The conditions of the object's members, joined by AND; "" when there are none.
		 */
		String and(JsonNode filter) {
			if (!filter.isObject()) {
				throw new IllegalArgumentException("A filter must be a JSON object: " + filter);
			}
			List<String> conditions = new ArrayList<String>();
			for (Iterator<Map.Entry<String, JsonNode>> members = filter.fields(); members.hasNext();) {
				Map.Entry<String, JsonNode> member = members.next();
				String name = member.getKey();
				// $orderby is skipped at every depth; only the top-level one is read, and
				// filterQuery reads it.
				if ("$orderby".equals(name)) {
					continue;
				}
				String condition;
				if ("$and".equals(name) || "$or".equals(name)) {
					condition = junction(name.substring(1).toUpperCase(Locale.ROOT), member.getValue());
				} else {
					// The key is checked and quoted before its value is read, so a $-prefixed key
					// other than $and, $or and $orderby fails that check.
					condition = column(column(name), member.getValue());
				}
				if (!condition.isEmpty()) {
					conditions.add(condition);
				}
			}
			return String.join(" AND ", conditions);
		}

		private String junction(String operator, JsonNode filters) {
			if (!filters.isArray()) {
				throw new IllegalArgumentException("$" + operator.toLowerCase(Locale.ROOT) + " needs an array of filters");
			}
			List<String> conditions = new ArrayList<String>();
			for (JsonNode filter : filters) {
				String condition = and(filter);
				// An empty sub-filter counts as true, so inside $or it passes every row.
				conditions.add(condition.isEmpty() ? "1 = 1" : condition);
			}
			// Example: $or with {"a":1} and {"b":2} gives ((QF."A" = :QF1) OR (QF."B" = :QF2)); an
			// empty array adds nothing.
			return conditions.isEmpty() ? "" : "((" + String.join(") " + operator + " (", conditions) + "))";
		}

		private String column(String column, JsonNode value) {
			if (!value.isObject()) {
				// A scalar means equality and JSON null means IS NULL; an array reaches bind and
				// is refused there.
				return value.isNull() ? column + " IS NULL" : column + " = " + bind(value);
			}
			List<String> conditions = new ArrayList<String>();
			for (Iterator<Map.Entry<String, JsonNode>> ops = value.fields(); ops.hasNext();) {
				Map.Entry<String, JsonNode> op = ops.next();
				conditions.add(comparison(column, op.getKey(), op.getValue()));
			}
			// An empty operator object is an error, not a pass.
			if (conditions.isEmpty()) {
				throw new IllegalArgumentException("No comparison is given for " + column);
			}
			return String.join(" AND ", conditions);
		}

		private String comparison(String column, String op, JsonNode value) {
			switch (op) {
			// $null and $notnull ignore their value, so {"$null": false} still gives IS NULL.
			case "$null":
				return column + " IS NULL";
			case "$notnull":
				return column + " IS NOT NULL";
			case "$in": {
				if (!value.isArray() || value.size() == 0) {
					throw new IllegalArgumentException("$in needs an array of values");
				}
				List<String> binds = new ArrayList<String>();
				for (JsonNode item : value) {
					binds.add(bind(item));
				}
				return column + " IN (" + String.join(", ", binds) + ")";
			}
			case "$between":
				if (!value.isArray() || value.size() != 2) {
					throw new IllegalArgumentException("$between needs an array of two values");
				}
				// The lower end is bound first, so it takes the smaller number.
				return column + " BETWEEN " + bind(value.get(0)) + " AND " + bind(value.get(1));
			default:
				String operator = OPERATORS.get(op);
				if (operator == null) {
					throw new IllegalArgumentException("Unknown filter operator: " + op);
				}
				return column + " " + operator + " " + bind(value);
			}
		}

		String orderBy(JsonNode order) {
			if (order == null) {
				return "";
			}
			if (!order.isObject()) {
				throw new IllegalArgumentException("$orderby needs an object of columns");
			}
			List<String> columns = new ArrayList<String>();
			for (Iterator<Map.Entry<String, JsonNode>> members = order.fields(); members.hasNext();) {
				Map.Entry<String, JsonNode> member = members.next();
				// Case and surrounding spaces are ignored; a number or an object gives text that
				// is neither ASC nor DESC, so it is refused.
				String direction = member.getValue().asText().trim().toUpperCase(Locale.ROOT);
				if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
					throw new IllegalArgumentException("The order of " + member.getKey() + " is neither asc nor desc");
				}
				columns.add(column(member.getKey()) + " " + direction);
			}
			return String.join(", ", columns);
		}

		private static String column(String name) {
			if (!IDENTIFIER.matcher(name).matches()) {
				throw new IllegalArgumentException("Not a column name: " + name);
			}
			// The name is upper-cased and double-quoted against the view, e.g. emp_id gives
			// QF."EMP_ID"; the pattern keeps quotes and spaces out.
			return "QF.\"" + name.toUpperCase(Locale.ROOT) + '"';
		}

		private String bind(JsonNode value) {
			Object v;
			if (value.isTextual()) {
				v = value.asText();
			} else if (value.isBoolean()) {
				v = value.asBoolean();
			} else if (value.isNumber()) {
				v = value.decimalValue();
			} else {
				throw new IllegalArgumentException("Not a string, number or boolean: " + value);
			}
			// Numbers follow the count of binds made so far in this Builder, so QF1, QF2, ...
			// never repeat within one filter.
			String name = "QF" + (values.size() + 1);
			values.put(name, v);
			return ":" + name;
		}

		final Map<String, Object> values = new LinkedHashMap<String, Object>();
	}

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
	/**
	 * Only the binary comparisons; $in, $between, $null and $notnull have their own cases.
	 */
	private static final Map<String, String> OPERATORS = new LinkedHashMap<String, String>();
	static {
		OPERATORS.put("$eq", "=");
		OPERATORS.put("$ne", "<>");
		OPERATORS.put("$lt", "<");
		OPERATORS.put("$lte", "<=");
		OPERATORS.put("$gt", ">");
		OPERATORS.put("$gte", ">=");
		OPERATORS.put("$like", "LIKE");
	}
	private static final ObjectMapper MAPPER = new ObjectMapper();
}
