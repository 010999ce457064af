package oracle.dbtools.common.config;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The named configurations: {@value #DEFAULTS} (the global settings) and the configurations of
 * database pools, named by pool. The application scope's instance reads each pool's from
 * {@code <conf-folder>/conf/<name>.xml} (XML properties, as {@code defaults.xml}).
 */
@Provides
@ApplicationScoped
public class Configurations implements Iterable<String> {

	public static final String DEFAULTS = "defaults";

	@Inject
	Configurations(@Named("conf-folder") Path folder) throws IOException {
		this(named(folder.resolve("conf")));
	}

	private static Map<String, Configuration> named(Path pools) throws IOException {
		final Map<String, Configuration> configurations = new TreeMap<String, Configuration>();
		if (Files.isDirectory(pools)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(pools, "*.xml")) {
				for (Path file : files) {
					configurations.put(file.getFileName().toString().replaceFirst("\\.xml$", ""), ConfigurationMap.read(file));
				}
			}
		}
		configurations.put(DEFAULTS, new DefaultConfigurationProvider(ConfigurationsProviders.instance()));
		return configurations;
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
