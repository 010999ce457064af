package oracle.dbtools.common.install;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the install-parameter file and of its keys.
 */
public final class InstallConstants {

	/**
	 * The default install-parameter file (a properties file), relative to the folder of the
	 * archive; it starts with a file separator.
	 */
	public static final String INSTALL_PARAMS_XML = File.separator + "install_params.properties";

	/**
	 * The keys that may be blank; a blank one is left out of the file.
	 */
	public static final Set<String> INSTALL_PARAM_OPTIONAL = set(
			"db.username",
			"plsql.gateway.add",
			"standalone.skip.static.resources",
			"standalone.ssl.cert.path",
			"standalone.ssl.host",
			"standalone.ssl.key.path",
			"standalone.static.images");

	/**
	 * Every key that is written to the install-parameter file.
	 */
	public static final Set<String> INSTALL_PARAM_SET = set(
			"config.status",
			"install.type",
			"standalone.http.port",
			"standalone.https.port",
			"standalone.use.https",
			"standalone.use.ssl.cert",
			"db.username",
			"plsql.gateway.add",
			"standalone.skip.static.resources",
			"standalone.ssl.cert.path",
			"standalone.ssl.host",
			"standalone.ssl.key.path",
			"standalone.static.images");

	private static Set<String> set(String... keys) {
		return Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(keys)));
	}

	private InstallConstants() {
	}
}
