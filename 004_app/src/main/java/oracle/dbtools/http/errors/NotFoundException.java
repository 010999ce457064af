package oracle.dbtools.http.errors;

/**
 * HTTP 404: nothing is found for the request.
 */
public class NotFoundException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(Reason... reasons) {
		this(null, reasons);
	}

	public NotFoundException(Throwable cause, Reason... reasons) {
		super(404, cause, reasons);
	}
}
