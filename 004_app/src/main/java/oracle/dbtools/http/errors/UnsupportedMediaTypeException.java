package oracle.dbtools.http.errors;

/**
 * HTTP 415: the request's body is of a type the resource does not accept.
 */
public class UnsupportedMediaTypeException extends ServletResponseException {

	private static final long serialVersionUID = 1L;

	public UnsupportedMediaTypeException(Reason... reasons) {
		super(415, null, reasons);
	}
}
