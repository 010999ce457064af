package oracle.dbtools.common.config;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The named configurations: {@value #DEFAULTS} (the global settings) and the configurations of
 * database pools, named by pool. The application scope's instance has only {@value #DEFAULTS}.
 */
@Provides
@ApplicationScoped
public class Configurations implements Iterable<String> {

	public static final String DEFAULTS = "defaults";

	@Inject
	Configurations() {
		this(Collections.<String, Configuration>singletonMap(DEFAULTS, new DefaultConfigurationProvider(ConfigurationsProviders.instance())));
	}

	/**
	 * @param configurations the configurations by name, iterated in the map's order
	 */
	public Configurations(Map<String, Configuration> configurations) {
		this.configurations = Collections.unmodifiableMap(new LinkedHashMap<String, Configuration>(configurations));
	}

	/**
	 * The configuration of the name, or null when there is none.
	 */
	public Configuration configuration(String name) {
		return configurations.get(name);
	}

	@Override
	public Iterator<String> iterator() {
		return configurations.keySet().iterator();
	}

	private final Map<String, Configuration> configurations;
}
