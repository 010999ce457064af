package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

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
		return Files.exists(file) ? values(file) : new HashMap<String, String>();
	}

	static final String DEFAULTS = "defaults.xml";
}
