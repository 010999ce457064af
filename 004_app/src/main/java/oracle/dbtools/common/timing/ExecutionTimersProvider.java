package oracle.dbtools.common.timing;

/**
 * Creates the timers of measured points.
 */
public class ExecutionTimersProvider {

	/**
	 * A timer of the point, not yet started.
	 */
	public ExecutionTiming timer(String point) {
		return new ExecutionTiming(point);
	}
}
