package oracle.dbtools.common.config;

import java.util.Collections;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The process-wide current settings. Until {@link #set(Configuration)} is called they are empty,
 * so every reader gets its default.
 */
public final class GlobalConfiguration {

	public static Configuration globalConfiguration() {
		return current;
	}

	/**
	 * Replaces the process-wide settings; null empties them.
	 */
	public static void set(Configuration conf) {
		current = conf == null ? EMPTY : conf;
	}

	private GlobalConfiguration() {
	}

	private static final Configuration EMPTY = new ConfigurationMap(Collections.<String, String>emptyMap());
	private static volatile Configuration current = EMPTY;
}
