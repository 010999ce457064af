package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public interface IOStreams {

	/**
	 * Copies all of {@code in} to {@code out}; neither is closed.
	 *
	 * @return the number of bytes copied
	 */
	long copy(InputStream in, OutputStream out) throws IOException;
}
