package oracle.dbtools.common.logging;

import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides the {@link Logger} of the project to the services that log through java.util.logging
 * directly.
 */
@Provides
public class Loggers {

	@Provides
	public static final Logger LOGGER = Logger.getLogger("oracle.dbtools");
}
