package oracle.dbtools.common.timing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures the time from {@link #start()} to {@link #stop()}, and logs it at FINE.
 */
public class ExecutionTiming {

	ExecutionTiming(String point) {
		this.point = point;
	}

	public ExecutionTiming start() {
		started = System.nanoTime();
		return this;
	}

	public void stop() {
		long millis = (System.nanoTime() - started) / 1000000;
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine(point + " took " + millis + " ms");
		}
	}

	private final String point;
	private long started;

	private static final Logger LOG = Logger.getLogger(ExecutionTiming.class.getName());
}
