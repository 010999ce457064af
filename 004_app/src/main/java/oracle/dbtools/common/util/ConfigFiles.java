package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads configuration files.
 */
public final class ConfigFiles {

	/**
	 * Loads a properties file into {@code target}: XML properties format if the file name ends
	 * in {@code .xml}, otherwise the plain format in UTF-8.
	 */
	public static void load(Properties target, Path file) throws IOException {
		if (file.getFileName().toString().toLowerCase().endsWith(".xml")) {
			try (InputStream in = Files.newInputStream(file)) {
				target.loadFromXML(in);
			}
		} else {
			try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				target.load(in);
			}
		}
	}

	private ConfigFiles() {
	}
}
