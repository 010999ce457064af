package oracle.dbtools.common.timing;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates the timers of measured points.
 */
@Provides
public class ExecutionTimersProvider implements ExecutionTimers {

	/**
	 * A timer of the point, not yet started.
	 */
	@Override
	public ExecutionTiming timer(String point) {
		return new ExecutionTiming(point);
	}
}
