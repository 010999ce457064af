/*
 * Creates a directory and any missing parent directories, and reports a failure as a bad request.
 */
package oracle.dbtools.sdw.dba.pdb.utils;

import java.io.File;

import oracle.dbtools.http.errors.BadRequestException;

public class Directories {

	public static void createDirectory(String path) {
		// A null path does nothing. Otherwise the trimmed path is used both for mkdirs and in the
		// error message.
		if (path == null)
			return;
		File f = new File(path.trim());
		// will return false when the folder already exists.
		Boolean created = f.mkdirs();
		if (!created)
			throw new BadRequestException(new RuntimeException("Could not create directory: " + path.trim()));
	}
}
