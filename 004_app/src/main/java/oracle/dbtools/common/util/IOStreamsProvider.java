/*
 * Copies one stream into another in 8192-byte chunks and returns the number of bytes copied;
 * neither stream is closed or flushed.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The {@link IOStreams} implementation.
 */
public class IOStreamsProvider implements IOStreams {

	@Override
	public long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		// read returns -1 only at the end, and a read of zero bytes just loops again.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}
}
