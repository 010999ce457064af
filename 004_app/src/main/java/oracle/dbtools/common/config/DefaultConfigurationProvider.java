package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The {@link Configuration} of the application scope: it reads, on every call, the settings that
 * the {@link ConfigurationsProvider} currently holds.
 */
public class DefaultConfigurationProvider implements Configuration {

	public DefaultConfigurationProvider(ConfigurationsProvider configurations) {
		this.configurations = configurations;
	}

	@Override
	public String get(String key) {
		return configurations.configuration().get(key);
	}

	@Override
	public String get(String key, String defaultValue) {
		return configurations.configuration().get(key, defaultValue);
	}

	@Override
	public Iterable<String> propertyNames() {
		return configurations.configuration().propertyNames();
	}

	@Override
	public String toString() {
		return configurations.configuration().toString();
	}

	private final ConfigurationsProvider configurations;
}
