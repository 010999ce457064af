package oracle.dbtools.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for {@link File}s.
 */
public final class Files {

	/**
	 * The file at {@code child} below {@code parent}; a leading slash in {@code child} still
	 * resolves below {@code parent}.
	 */
	public static File file(File parent, String child) {
		return new File(parent, child);
	}

	public static File file(String path) {
		return new File(path);
	}

	public static InputStream inputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * Opens the file for writing, creating its missing parent folders first.
	 */
	public static OutputStream outputStream(File file) throws IOException {
		mkdirs(file.getAbsoluteFile().getParentFile());
		return new FileOutputStream(file);
	}

	/**
	 * Creates the folder and its missing parents.
	 *
	 * @throws IOException if the folder does not exist afterwards
	 */
	public static void mkdirs(File folder) throws IOException {
		if (!folder.mkdirs() && !folder.isDirectory()) {
			throw new IOException("Could not create the folder: " + folder);
		}
	}

	private Files() {
	}
}
