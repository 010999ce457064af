// Stand-in for the SQL tooling library's SQL completion (outside code): completes the word being typed.
package oracle.dbtools.app;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Completes the word that ends at a position of partial SQL text: with the SQL keywords that start
 * with it, then the tables and views and then the columns of the connection's current schema whose
 * names start with it (read from the database's dictionary through the JDBC metadata). Names are
 * matched as the database stores unquoted names, in upper case.
 */
public class SqlCompleter {

	public SqlCompleter(Connection conn) {
		this.conn = conn;
	}

	/**
	 * The candidates for the word that ends at {@code position} (an offset into {@code sqlText});
	 * none when no word ends there or the position is outside the text.
	 */
	public CompletionList complete(String sqlText, int position) {
		CompletionList list = new CompletionList();
		String word = word(sqlText == null ? "" : sqlText, position);
		if (word.isEmpty()) {
			return list;
		}
		for (String keyword : KEYWORDS) {
			if (keyword.startsWith(word)) {
				list.entries.add(new CompletionItem(keyword, CompletionItem.Type.KEYWORD));
			}
		}
		try {
			DatabaseMetaData metadata = conn.getMetaData();
			String schema = conn.getSchema();
			String pattern = escaped(word, metadata.getSearchStringEscape()) + "%";
			try (ResultSet rs = metadata.getTables(null, schema, pattern, null)) {
				while (rs.next()) {
					String type = rs.getString("TABLE_TYPE");
					list.entries.add(new CompletionItem(rs.getString("TABLE_NAME"),
							type != null && type.toUpperCase(Locale.ROOT).contains("VIEW") ? CompletionItem.Type.VIEW : CompletionItem.Type.TABLE));
				}
			}
			Set<String> columns = new LinkedHashSet<String>();
			try (ResultSet rs = metadata.getColumns(null, schema, null, pattern)) {
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME"));
				}
			}
			for (String column : columns) {
				list.entries.add(new CompletionItem(column, CompletionItem.Type.COLUMN));
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the names of the database's dictionary", e);
		}
		return list;
	}

	/**
	 * The identifier characters that end at {@code position}, in upper case.
	 */
	private static String word(String sqlText, int position) {
		if (position < 0 || position > sqlText.length()) {
			return "";
		}
		int start = position;
		while (start > 0 && identifierPart(sqlText.charAt(start - 1))) {
			--start;
		}
		return sqlText.substring(start, position).toUpperCase(Locale.ROOT);
	}

	private static boolean identifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}

	private static String escaped(String word, String escape) {
		if (escape == null || escape.isEmpty()) {
			return word;
		}
		return word.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	private static final List<String> KEYWORDS = Arrays.asList("ALTER", "AND", "AS", "ASC", "BEGIN", "BETWEEN", "BY", "CASE",
			"COMMENT", "COMMIT", "CONNECT", "CREATE", "CROSS", "DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE",
			"END", "EXCEPTION", "EXISTS", "FETCH", "FROM", "FULL", "FUNCTION", "GRANT", "GROUP", "HAVING", "IN", "INDEX", "INNER",
			"INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT", "LIKE", "MERGE", "MINUS", "NOT", "NULL", "OFFSET", "ON", "OR",
			"ORDER", "OUTER", "PACKAGE", "PROCEDURE", "REVOKE", "RIGHT", "ROLLBACK", "ROWNUM", "SAVEPOINT", "SELECT", "SEQUENCE",
			"SET", "START", "SYNONYM", "TABLE", "THEN", "TRIGGER", "TRUNCATE", "UNION", "UPDATE", "USING", "VALUES", "VIEW", "WHEN",
			"WHERE", "WITH");

	private final Connection conn;
}
