/*
 * Keeps one process-wide ConfigurationsProvider. Its setup loads the settings of the configuration
 * folder into GlobalConfiguration, and its teardown empties them. ConfigurationFolder must be set
 * up before setup runs, or getFolder throws IllegalStateException. An IOException while reading is
 * rethrown as unrecoverable.
 */
package oracle.dbtools.common.config;

import java.io.IOException;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.conf.fs.GlobalFileConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Holder of the process-wide {@link ConfigurationsProvider}.
 */
public final class ConfigurationsProviders {

	public static ConfigurationsProvider instance() {
		return INSTANCE;
	}

	private ConfigurationsProviders() {
	}

	/**
	 * Reads {@code defaults.xml} of the configuration folder, through {@link GlobalFileConfiguration},
	 * into the {@link GlobalConfiguration}.
	 */
	private static final class FolderConfigurations implements ConfigurationsProvider {

		@Override
		public synchronized void setup() {
			try {
				GlobalConfiguration.set(new GlobalFileConfiguration(ConfigurationFolder.INSTANCE.getFolder().toPath()));
			} catch (IOException e) {
				throw UnrecoverableException.unrecoverable(e);
			}
		}

		@Override
		public synchronized void teardown() {
			GlobalConfiguration.set(null);
		}

		@Override
		public Configuration configuration() {
			// Reads GlobalConfiguration on each call, so callers see whatever the latest setup or
			// teardown left there.
			return GlobalConfiguration.globalConfiguration();
		}
	}

	private static final ConfigurationsProvider INSTANCE = new FolderConfigurations();
}
