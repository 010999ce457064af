package oracle.dbtools.plugin.api.json;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Creates {@link JSONWriter}s over streams and writers.
 */
public interface JSONStreams {

	/**
	 * A writer of JSON text to the stream, in UTF-8.
	 */
	JSONWriter jsonWriter(OutputStream out);

	JSONWriter jsonWriter(Writer out);
}
