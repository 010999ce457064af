package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes one page of the rows of a query as a JSON collection:
 *
 * <pre>
 * {"items":[{"column_alias":value,...,"links":[{"rel":"self","href":...}]}...],
 *  "hasMore":true,"limit":25,"offset":0,"count":25,
 *  "links":[{"rel":"self",...},{"rel":"first",...},{"rel":"prev",...},{"rel":"next",...}]}
 * </pre>
 *
 * The result set holds the rows of the page and no more, so the page is taken to have more after
 * it when it is full. A column named {@code $RNUM$} (the row number of a paging query) is left
 * out. Items link to themselves only when key fields are given.
 */
public final class JDBCCollectionResource {

	JDBCCollectionResource(JSONStreams json, String[] keyFields) {
		this.json = json;
		this.keyFields = keyFields;
	}

	/**
	 * @param rs the rows of the page; null gives an empty page
	 */
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState page)
			throws IOException, SQLException {
		Map<Integer, String> columns = new LinkedHashMap<Integer, String>();
		Map<Integer, Integer> types = new LinkedHashMap<Integer, Integer>();
		if (rs != null) {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, String> names = new LinkedHashMap<String, String>();
			for (int i = 1; i <= md.getColumnCount(); ++i) {
				if (!RNUM.equals(md.getColumnLabel(i))) {
					names.put(md.getColumnLabel(i), null);
				}
			}
			Map<String, String> aliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, names);
			for (int i = 1; i <= md.getColumnCount(); ++i) {
				if (!RNUM.equals(md.getColumnLabel(i))) {
					columns.put(i, AliasingGenerator.getAlias(aliasing, md.getColumnLabel(i)));
					types.put(i, md.getColumnType(i));
				}
			}
		}
		String url = request.getRequestURL().toString();
		String collection = url.endsWith("/") ? url : url + "/";
		response.setContentType("application/json");
		JSONWriter jw = json.jsonWriter(response.getWriter());
		jw.startObject();
		jw.propertyName("items");
		jw.startArray();
		long count = 0;
		while (rs != null && count < page.limit() && rs.next()) {
			++count;
			jw.startObject();
			List<String> keys = new ArrayList<String>();
			for (Map.Entry<Integer, String> column : columns.entrySet()) {
				jw.propertyName(column.getValue());
				Object value = value(jw, rs, column.getKey(), types.get(column.getKey()));
				for (String keyField : keyFields) {
					if (keyField.equals(column.getValue())) {
						keys.add(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
					}
				}
			}
			if (keyFields.length > 0) {
				jw.propertyName("links");
				jw.startArray();
				link(jw, "self", collection + String.join(",", keys));
				jw.endArray();
			}
			jw.endObject();
		}
		jw.endArray();
		boolean hasMore = count > 0 && count == page.limit();
		jw.propertyName("hasMore");
		jw.value(hasMore);
		jw.propertyName("limit");
		jw.value(page.limit());
		jw.propertyName("offset");
		jw.value(page.offset());
		jw.propertyName("count");
		jw.value(count);
		jw.propertyName("links");
		jw.startArray();
		link(jw, "self", request.getQueryString() == null ? url : url + "?" + request.getQueryString());
		link(jw, "first", page(request, url, 0, page.limit()));
		if (page.offset() > 0) {
			link(jw, "prev", page(request, url, Math.max(0, page.offset() - page.limit()), page.limit()));
		}
		if (hasMore) {
			link(jw, "next", page(request, url, page.offset() + page.limit(), page.limit()));
		}
		jw.endArray();
		jw.endObject();
	}

	/**
	 * Writes the value of the column and returns it: numbers as numbers, booleans as booleans,
	 * dates and times as ISO-8601 text, binary values as null, all else as text.
	 */
	private static Object value(JSONWriter jw, ResultSet rs, int column, int type) throws SQLException {
		Object value;
		switch (type) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			BigDecimal number = rs.getBigDecimal(column);
			jw.value(number);
			return number;
		case Types.BOOLEAN:
		case Types.BIT:
			Boolean bool = rs.getBoolean(column);
			value = rs.wasNull() ? null : bool;
			jw.value((Boolean) value);
			return value;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			Timestamp timestamp = rs.getTimestamp(column);
			value = timestamp == null ? null : timestamp.toInstant().toString();
			jw.value((String) value);
			return value;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			jw.nullValue();
			return null;
		default:
			String text = rs.getString(column);
			jw.value(text);
			return text;
		}
	}

	private static void link(JSONWriter jw, String rel, String href) {
		jw.startObject();
		jw.property("rel", rel);
		jw.property("href", href);
		jw.endObject();
	}

	/**
	 * The URL of another page: the request's with its offset and limit replaced.
	 */
	private static String page(HttpServletRequest request, String url, long offset, long limit) {
		StringBuilder query = new StringBuilder();
		if (request.getQueryString() != null) {
			for (String parameter : request.getQueryString().split("&")) {
				if (!parameter.isEmpty() && !parameter.startsWith("offset=") && !parameter.startsWith("limit=")) {
					query.append(parameter).append('&');
				}
			}
		}
		return url + "?" + query + "offset=" + offset + "&limit=" + limit;
	}

	private static final String RNUM = "$RNUM$";
	private final JSONStreams json;
	private final String[] keyFields;
}
