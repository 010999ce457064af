package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.conf.ConfigurationMap;

/**
 * The global configuration stored in a configuration folder: the settings of
 * {@code defaults.xml} (XML properties format). A folder without that file has no settings.
 */
public class GlobalFileConfiguration extends ConfigurationMap {

	public GlobalFileConfiguration(Path folder) throws IOException {
		super(settings(folder.resolve(DEFAULTS)));
	}

	private static Map<String, String> settings(Path file) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (Files.exists(file)) {
			Properties props = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				props.loadFromXML(in);
			}
			for (String key : props.stringPropertyNames()) {
				values.put(key, props.getProperty(key));
			}
		}
		return values;
	}

	static final String DEFAULTS = "defaults.xml";
}
