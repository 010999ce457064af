package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource that can be read, such as a file on the class path.
 */
public interface Resource {

	/**
	 * A new stream of the resource's content, which the caller closes.
	 */
	InputStream inputStream() throws IOException;
}
