package oracle.dbtools.standalone;

import static oracle.dbtools.common.util.Closeables.close;
import static oracle.dbtools.common.util.Files.file;
import static oracle.dbtools.common.util.Files.inputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The standalone settings that an earlier layout of the configuration folder kept in
 * {@code <conf>/apex.properties}, before standalone.properties took their place.
 */
class ApexProperties {

	private final File legacy;

	ApexProperties(final File conf) {
		this.legacy = file(conf, LEGACY_PROPERTIES);
	}

	/**
	 * The settings of the earlier file, which use the names of standalone.properties; empty when
	 * there is no such file.
	 */
	Properties migrate() throws IOException {
		final Properties props = new Properties();
		if (legacy.exists()) {
			InputStream in = null;
			try {
				in = inputStream(legacy);
				props.load(in);
			} finally {
				close(in);
			}
		}
		return props;
	}

	private static final String LEGACY_PROPERTIES = "apex.properties";
}
