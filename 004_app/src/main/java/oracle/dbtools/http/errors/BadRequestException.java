/*
 * Carries status 400 and its reasons to the shared error handling; the cause may be null.
 */
package oracle.dbtools.http.errors;

/**
 * HTTP 400: the request is not valid.
 */
public class BadRequestException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(Reason... reasons) {
		// Delegates with a null cause.
		this(null, reasons);
	}

	public BadRequestException(Throwable cause, Reason... reasons) {
		super(400, cause, reasons);
	}
}
