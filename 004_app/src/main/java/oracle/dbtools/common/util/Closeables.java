package oracle.dbtools.common.util;

/**
 * Closes resources quietly.
 */
public final class Closeables {

	/**
	 * Closes each {@link AutoCloseable} given, in order. Nulls and other objects are skipped, and
	 * a failure to close is ignored.
	 */
	public static void close(Object... items) {
		if (items == null) {
			return;
		}
		for (Object item : items) {
			if (item instanceof AutoCloseable) {
				try {
					((AutoCloseable) item).close();
				} catch (Exception e) {
					// closing quietly
				}
			}
		}
	}

	private Closeables() {
	}
}
