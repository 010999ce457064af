package oracle.dbtools.http.errors;

/**
 * HTTP 403: the authenticated user does not hold the privilege the request needs.
 */
public class ForbiddenException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public ForbiddenException(Reason... reasons) {
		super(403, null, reasons);
	}
}
