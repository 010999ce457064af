package oracle.dbtools.http.errors;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logs a failed request: client errors (HTTP 4xx) at FINE, everything else as SEVERE.
 */
public class ErrorLogger {

	public ErrorLogger(Log log) {
		this.log = log;
	}

	public void log(Throwable t) {
		if (ErrorPageRenderer.status(t) < 500) {
			log.fine(t);
		} else {
			log.severe(t);
		}
	}

	private final Log log;
}
