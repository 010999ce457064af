/*
 * Adapts the plugin Log interface to the java.util.logging logger named oracle.dbtools and shares
 * one static instance through log(). Each message method logs at the matching Level. The Throwable
 * overloads go through one helper, which uses the throwable's message as the text and attaches the
 * throwable so its stack trace is kept.
 */
package oracle.dbtools.common.di;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link Log} over java.util.logging. It is the log used before any scope exists, and the
 * {@link Log} that scopes provide.
 */
@Provides
@ApplicationScoped
public class FallbackLog implements Log {

	public static Log log() {
		return INSTANCE;
	}

	@Override
	public boolean isLoggable(Level level) {
		// Callers can check this first and skip building a message that the logger's level would
		// discard.
		return LOGGER.isLoggable(level);
	}

	@Override
	public void severe(String message) {
		LOGGER.log(Level.SEVERE, message);
	}

	@Override
	public void severe(Throwable t) {
		log(Level.SEVERE, t);
	}

	@Override
	public void warning(String message) {
		LOGGER.log(Level.WARNING, message);
	}

	@Override
	public void warning(Throwable t) {
		log(Level.WARNING, t);
	}

	@Override
	public void info(String message) {
		LOGGER.log(Level.INFO, message);
	}

	@Override
	public void fine(String message) {
		LOGGER.log(Level.FINE, message);
	}

	@Override
	public void fine(Throwable t) {
		log(Level.FINE, t);
	}

	@Override
	public void finer(String message) {
		LOGGER.log(Level.FINER, message);
	}

	@Override
	public void finest(String message) {
		LOGGER.log(Level.FINEST, message);
	}

	@Override
	public void finest(Throwable t) {
		log(Level.FINEST, t);
	}

	private void log(Level level, Throwable t) {
		// String.valueOf turns a null message into the text "null", so the record always has text.
		LOGGER.log(level, String.valueOf(t.getMessage()), t);
	}

	private static final Logger LOGGER = Logger.getLogger("oracle.dbtools");
	private static final Log INSTANCE = new FallbackLog();
}
