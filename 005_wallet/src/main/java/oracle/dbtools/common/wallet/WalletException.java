package oracle.dbtools.common.wallet;

/**
 * A wallet could not be built, read, written or queried.
 */
public class WalletException extends Exception {

    public WalletException(Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
