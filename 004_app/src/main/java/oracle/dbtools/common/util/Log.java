/*
 * Wraps a java.util.logging Logger named after a class and forwards each level method to it. The
 * Throwable overloads log the exception's message together with its stack trace.
 */
package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The static logger of a class, over java.util.logging.
 */
public final class Log {

	public static Log get(Class<?> type) {
		// A new wrapper on each call, but Logger.getLogger hands back the same named logger.
		return new Log(Logger.getLogger(type.getName()));
	}

	private Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public void severe(String message) {
		logger.log(Level.SEVERE, message);
	}

	public void severe(Throwable t) {
		log(Level.SEVERE, t);
	}

	public void warning(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warning(Throwable t) {
		log(Level.WARNING, t);
	}

	public void info(String message) {
		logger.log(Level.INFO, message);
	}

	public void fine(String message) {
		logger.log(Level.FINE, message);
	}

	public void fine(Throwable t) {
		log(Level.FINE, t);
	}

	public void finer(String message) {
		logger.log(Level.FINER, message);
	}

	public void finest(String message) {
		logger.log(Level.FINEST, message);
	}

	public void finest(Throwable t) {
		log(Level.FINEST, t);
	}

	private void log(Level level, Throwable t) {
		// A Throwable without a message is logged with the text "null", through String.valueOf.
		logger.log(level, String.valueOf(t.getMessage()), t);
	}

	private final Logger logger;
}
