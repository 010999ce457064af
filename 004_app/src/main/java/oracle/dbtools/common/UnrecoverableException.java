package oracle.dbtools.common;

/**
 * An unchecked wrapper for a failure that the caller cannot handle.
 */
public class UnrecoverableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	UnrecoverableException(Throwable cause) {
		super(cause);
	}

	/**
	 * Wraps the throwable, unless it is already an UnrecoverableException.
	 */
	public static UnrecoverableException unrecoverable(Throwable t) {
		return t instanceof UnrecoverableException ? (UnrecoverableException) t : new UnrecoverableException(t);
	}
}
