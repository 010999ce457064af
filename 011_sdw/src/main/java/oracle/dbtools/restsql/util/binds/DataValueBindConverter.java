package oracle.dbtools.restsql.util.binds;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * The values of the binds of a request as the JDBC values of their database types: numbers as
 * {@link BigDecimal}, dates and timestamps (ISO 8601 text) as {@link Timestamp}, booleans as
 * {@link Boolean}, and character types as text.
 */
public class DataValueBindConverter {

	public DataValueBindConverter(List<SQLBind> binds) {
		this.binds = binds;
	}

	/**
	 * Bind name to value, in the order of the binds.
	 * 
	 * @throws SQLException if a value is not one of its type
	 */
	public Map<String, Object> convertToMap() throws SQLException {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (SQLBind bind : binds) {
			values.put(bind.getName(), convert(bind));
		}
		return values;
	}

	private static Object convert(SQLBind bind) throws SQLException {
		Object value = bind.getValue();
		if (value == null) {
			return null;
		}
		String type = bind.getTypeName();
		String text = value.toString().trim();
		try {
			if (NUMBER_TYPES.matcher(type).matches()) {
				return new BigDecimal(text);
			}
			if (type.startsWith("DATE") || type.startsWith("TIMESTAMP")) {
				return timestamp(text);
			}
			if (type.equals("BOOLEAN") || type.equals("PL/SQL BOOLEAN")) {
				if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException(text);
				}
				return Boolean.valueOf(text);
			}
		} catch (IllegalArgumentException | DateTimeParseException e) {
			throw new SQLException("The value of the bind " + bind.getName() + " is not a " + type + ": " + value, "22018", e);
		}
		return value instanceof String ? value : value.toString();
	}

	private static Timestamp timestamp(String text) {
		if (text.length() == 10) {
			return Timestamp.valueOf(LocalDate.parse(text).atStartOfDay());
		}
		String iso = text.replace(' ', 'T');
		if (iso.endsWith("Z") || iso.matches(".*[+-]\\d\\d:\\d\\d$")) {
			return Timestamp.from(OffsetDateTime.parse(iso).toInstant());
		}
		return Timestamp.valueOf(LocalDateTime.parse(iso));
	}

	private static final java.util.regex.Pattern NUMBER_TYPES = java.util.regex.Pattern
			.compile("NUMBER.*|INTEGER|INT|SMALLINT|FLOAT.*|DECIMAL.*|NUMERIC.*|BINARY_(FLOAT|DOUBLE)|PLS_INTEGER|BINARY_INTEGER");

	private final List<SQLBind> binds;
}
