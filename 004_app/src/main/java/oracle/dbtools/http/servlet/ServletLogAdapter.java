/*
 * Every level method goes through the private log method, which checks isLoggable first, so FINE,
 * FINER and FINEST calls write nothing. Kept messages are prefixed with the level name, e.g.
 * "WARNING: disk full". A throwable is passed to the container so that it records the stack trace.
 */
package oracle.dbtools.http.servlet;

import java.util.logging.Level;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} that writes to the servlet container's log ({@link ServletContext#log}); messages
 * below INFO are dropped.
 */
public class ServletLogAdapter implements Log {

	public ServletLogAdapter(ServletContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public boolean isLoggable(Level level) {
		// Compares the levels' integer values, so a custom level at or above INFO is kept too.
		return level.intValue() >= Level.INFO.intValue();
	}

	@Override
	public void severe(String message) {
		log(Level.SEVERE, message, null);
	}

	@Override
	public void severe(Throwable t) {
		// The message is the throwable's toString, or "null" when t is null.
		log(Level.SEVERE, String.valueOf(t), t);
	}

	@Override
	public void warning(String message) {
		log(Level.WARNING, message, null);
	}

	@Override
	public void warning(Throwable t) {
		log(Level.WARNING, String.valueOf(t), t);
	}

	@Override
	public void info(String message) {
		log(Level.INFO, message, null);
	}

	@Override
	public void fine(String message) {
		log(Level.FINE, message, null);
	}

	@Override
	public void fine(Throwable t) {
		log(Level.FINE, String.valueOf(t), t);
	}

	@Override
	public void finer(String message) {
		log(Level.FINER, message, null);
	}

	@Override
	public void finest(String message) {
		log(Level.FINEST, message, null);
	}

	@Override
	public void finest(Throwable t) {
		log(Level.FINEST, String.valueOf(t), t);
	}

	private void log(Level level, String message, Throwable t) {
		if (!isLoggable(level)) {
			return;
		}
		// Without a throwable, the one-argument container log is used.
		if (t == null) {
			ctx.log(level + ": " + message);
		} else {
			ctx.log(level + ": " + message, t);
		}
	}

	private final ServletContext ctx;
}
