package oracle.dbtools.common.timing;

/**
 * Creates the timers of measured points.
 */
public interface ExecutionTimers {

	/**
	 * A timer of the point, not yet started.
	 */
	ExecutionTiming timer(String point);
}
