package oracle.dbtools.common.uri;

/**
 * The path under which the application is deployed, such as {@code /ords}; empty at the root.
 */
public final class ContextPath {

	public ContextPath(String path) {
		this.path = path == null ? "" : path;
	}

	public String path() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	private final String path;
}
