package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Loads the configuration files of the configuration folder and holds the settings read.
 */
public interface ConfigurationsProvider {

	/**
	 * Reads the settings of the folder set up in
	 * {@link oracle.dbtools.common.config.file.ConfigurationFolder}.
	 */
	void setup();

	/**
	 * Drops the settings read; the configuration is empty afterwards.
	 */
	void teardown();

	/**
	 * The global settings currently loaded, empty before {@link #setup()}.
	 */
	Configuration configuration();
}
