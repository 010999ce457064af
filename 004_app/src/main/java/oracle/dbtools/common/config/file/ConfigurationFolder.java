package oracle.dbtools.common.config.file;

import java.io.File;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The configuration folder of the running web application.
 */
public enum ConfigurationFolder {
	INSTANCE;

	public synchronized void setup(String contextPath, File folder) {
		this.contextPath = contextPath;
		this.folder = folder;
	}

	public synchronized void teardown() {
		contextPath = null;
		folder = null;
	}

	public void logConfigFolder(Log log) {
		log.info("Configuration folder of " + contextPath + ": " + getFolder().getAbsolutePath());
	}

	/**
	 * @throws IllegalStateException when the folder is not set up
	 */
	public File getFolder() {
		File folder = this.folder;
		if (folder == null) {
			throw new IllegalStateException("The configuration folder is not set up");
		}
		return folder;
	}

	private volatile String contextPath;
	private volatile File folder;
}
