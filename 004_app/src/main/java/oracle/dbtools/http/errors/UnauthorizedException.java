package oracle.dbtools.http.errors;

/**
 * HTTP 401: the request needs an authenticated user with a privilege it does not have.
 */
public class UnauthorizedException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(Reason... reasons) {
		super(401, null, reasons);
	}
}
