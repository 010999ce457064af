package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;

/**
 * The REST-enabled SQL service: the messages its requests are answered with.
 */
public final class SQLServlet {

	/**
	 * The request's content type is neither a REST-enabled SQL JSON document nor SQL text.
	 */
	public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED = new TranslatableMessage(SQLServlet.class,
			"ERROR_CONTENT_TYPE_NOT_ACCEPTED", "The content type is not accepted: send application/json or application/sql");

	private SQLServlet() {
	}
}
