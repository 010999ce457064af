/*
 * Forwards every Log call unchanged to the wrapped oracle.dbtools.common.util.Log. Code that
 * expects the plugin Log interface can then write through an existing class logger.
 */
package oracle.dbtools.common.logging;

import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} that writes to a static class logger ({@link oracle.dbtools.common.util.Log}).
 */
public class LegacyLoggingAdaptor implements Log {

	/**
	 * Keeps the given log for the adaptor's lifetime, and each method below calls its namesake on
	 * it with the same argument.
	 */
	public LegacyLoggingAdaptor(oracle.dbtools.common.util.Log log) {
		this.log = log;
	}

	@Override
	public boolean isLoggable(Level level) {
		// The wrapped log answers level checks, so it alone decides which messages are kept.
		return log.isLoggable(level);
	}

	@Override
	public void severe(String message) {
		log.severe(message);
	}

	@Override
	public void severe(Throwable t) {
		log.severe(t);
	}

	@Override
	public void warning(String message) {
		log.warning(message);
	}

	@Override
	public void warning(Throwable t) {
		log.warning(t);
	}

	@Override
	public void info(String message) {
		log.info(message);
	}

	@Override
	public void fine(String message) {
		log.fine(message);
	}

	@Override
	public void fine(Throwable t) {
		log.fine(t);
	}

	@Override
	public void finer(String message) {
		log.finer(message);
	}

	@Override
	public void finest(String message) {
		log.finest(message);
	}

	@Override
	public void finest(Throwable t) {
		log.finest(t);
	}

	private final oracle.dbtools.common.util.Log log;
}
