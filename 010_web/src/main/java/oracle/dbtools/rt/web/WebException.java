package oracle.dbtools.rt.web;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A failure of the web front end, answered with an HTTP error status.
 */
public class WebException extends ServletResponseException {

    private static final long serialVersionUID = 1L;

    private WebException(int status, Throwable cause) {
        super(status, cause);
    }

    /**
     * HTTP 500.
     */
    public static WebException internalError(Throwable cause) {
        return new WebException(500, cause);
    }
}
