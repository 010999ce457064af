package oracle.dbtools.common.config;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link Configuration} of a scope that has none bound (e.g. the command line's): the settings
 * the {@link ConfigurationsProvider} currently holds. An instance bound to the scope, as the web
 * application binds one, takes precedence over it.
 */
@Provides(Configuration.class)
@ApplicationScoped
public class GlobalConfigurationProvider extends DefaultConfigurationProvider {

	@Inject
	GlobalConfigurationProvider() {
		super(ConfigurationsProviders.instance());
	}
}
