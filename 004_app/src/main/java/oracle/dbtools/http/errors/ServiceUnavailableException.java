package oracle.dbtools.http.errors;

/**
 * HTTP 503: a service the request needs, such as the database, cannot be used now.
 */
public class ServiceUnavailableException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException(Reason... reasons) {
		this(null, reasons);
	}

	public ServiceUnavailableException(Throwable cause, Reason... reasons) {
		super(503, cause, reasons);
	}
}
