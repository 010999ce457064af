/*
 * Logging methods by level, each taking a message or a Throwable. INFO is java.util.logging's INFO
 * level, usable with isLoggable.
 */
package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * Logging facade injected into services.
 */
public interface Log {

	Level INFO = Level.INFO;

	boolean isLoggable(Level level);

	void severe(String message);

	void severe(Throwable t);

	void warning(String message);

	void warning(Throwable t);

	void info(String message);

	void fine(String message);

	void fine(Throwable t);

	void finer(String message);

	void finest(String message);

	void finest(Throwable t);
}
