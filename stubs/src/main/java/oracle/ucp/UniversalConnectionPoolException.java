// Stand-in for the Universal Connection Pool (outside code): the checked exception of pool administration.
package oracle.ucp;

/**
 * A pool administration failure.
 */
public class UniversalConnectionPoolException extends Exception {

	public UniversalConnectionPoolException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
