package oracle.dbtools.rt.web;

/**
 * Process-wide rules for the requests served.
 */
public final class Requests {

    /**
     * Sets whether requests must arrive over a secure transport (HTTPS); read by the checks of
     * request handling.
     */
    public static void verifyTransport(boolean verify) {
        verifyTransport = verify;
    }

    public static boolean verifyTransport() {
        return verifyTransport;
    }

    private static volatile boolean verifyTransport;

    private Requests() {
    }
}
