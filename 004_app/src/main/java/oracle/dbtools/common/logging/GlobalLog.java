package oracle.dbtools.common.logging;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The process-wide log, for code that runs outside any scope.
 */
public final class GlobalLog {

	public static Log getInstance() {
		return FallbackLog.log();
	}

	private GlobalLog() {
	}
}
