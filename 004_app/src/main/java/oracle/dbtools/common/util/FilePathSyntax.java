package oracle.dbtools.common.util;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * Checks the syntax of file-system paths; the file system itself is not consulted.
 */
public final class FilePathSyntax {

	/**
	 * True when the text is a path of this platform: not empty and free of characters that no
	 * path may hold.
	 * 
	 * @param absolute when true the path must also be absolute
	 */
	public static boolean isValid(String path, boolean absolute) {
		if (path == null || path.trim().isEmpty() || path.indexOf('\0') >= 0) {
			return false;
		}
		try {
			Paths.get(path);
		} catch (InvalidPathException e) {
			return false;
		}
		return !absolute || new File(path).isAbsolute();
	}

	private FilePathSyntax() {
	}
}
