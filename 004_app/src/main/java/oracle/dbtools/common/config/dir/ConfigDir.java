package oracle.dbtools.common.config.dir;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Finds the configuration folder of a web application: {@code <config.dir>/<name>}, the folder
 * that the command line binds as {@code conf-folder}.
 * <ul>
 * <li>{@code config.dir} is the context's init parameter, else the system property; without
 * either it is the folder of the archive the program was started from.</li>
 * <li>The name is that archive's file name without its extension, as the command line names it.
 * The archive is the jar that holds {@code jarcl.properties} on the system class path. A web
 * application run from elsewhere (a servlet container, a test) takes the name of its context
 * path, {@code ROOT} for the root context, as a container names a web archive after its path.</li>
 * </ul>
 */
public class ConfigDir {

	public ConfigDir(String contextPath, ServletContext ctx, Properties systemProperties) {
		this.contextPath = contextPath == null ? "" : contextPath;
		this.ctx = ctx;
		this.systemProperties = systemProperties;
	}

	/**
	 * @throws IllegalStateException when no {@code config.dir} is given and the program was not
	 *                               started from its archive
	 */
	public File location() {
		return location(ClassLoader.getSystemResource(LAUNCHER_PROPERTIES));
	}

	/**
	 * The location when the launcher's properties are at the given URL (null if there are none).
	 */
	File location(URL launcherProperties) {
		File archive = archive(launcherProperties);
		String base = ctx.getInitParameter(CONFIG_DIR);
		if (base == null || base.isEmpty()) {
			base = systemProperties.getProperty(CONFIG_DIR);
		}
		if ((base == null || base.isEmpty()) && archive != null) {
			base = archive.getAbsoluteFile().getParent();
		}
		if (base == null || base.isEmpty()) {
			throw new IllegalStateException("The configuration folder is not known: set " + CONFIG_DIR);
		}
		return new File(base, archive != null ? archive.getName().replaceFirst("\\.[^.]*$", "") : name(contextPath));
	}

	/**
	 * The archive of a {@code jar:file:<archive>!/<entry>} URL, else null.
	 */
	static File archive(URL entry) {
		if (entry == null || !"jar".equals(entry.getProtocol())) {
			return null;
		}
		String path = entry.getPath();
		int separator = path.indexOf("!/");
		try {
			URL archive = new URL(separator < 0 ? path : path.substring(0, separator));
			return "file".equals(archive.getProtocol()) ? new File(archive.toURI()) : null;
		} catch (java.net.MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * "/ords" gives "ords", "/a/b" gives "a#b", and "" gives "ROOT".
	 */
	static String name(String contextPath) {
		String name = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		return name.isEmpty() ? "ROOT" : name.replace('/', '#');
	}

	private static final String CONFIG_DIR = "config.dir";
	private static final String LAUNCHER_PROPERTIES = "jarcl.properties";

	private final String contextPath;
	private final ServletContext ctx;
	private final Properties systemProperties;
}
