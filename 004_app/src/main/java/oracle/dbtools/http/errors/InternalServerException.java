package oracle.dbtools.http.errors;

/**
 * HTTP 500: the request failed on the server's side.
 */
public class InternalServerException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public InternalServerException(Throwable cause, Reason... reasons) {
		super(500, cause, reasons);
	}
}
