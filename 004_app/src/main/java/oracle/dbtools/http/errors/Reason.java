package oracle.dbtools.http.errors;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Why a request failed: the field (parameter, header, part of the request) at fault and a
 * message.
 */
public final class Reason {

	public static Reason reason(String field, Translatable message) {
		return new Reason(field, message);
	}

	private Reason(String field, Translatable message) {
		this.field = field;
		this.message = message;
	}

	public String field() {
		return field;
	}

	public Translatable message() {
		return message;
	}

	@Override
	public String toString() {
		return field + ": " + message;
	}

	private final String field;
	private final Translatable message;
}
