package oracle.dbtools.jarcl.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of nested entries from the outer file by offset and size.
 */
public class ZipLocations
{
	public ZipLocations(BytesRange fileRanges)
	{
		this.fileRanges = fileRanges;
	}

	/**
	 * The uncompressed content of the entry. Closing the result leaves the cached file ranges
	 * intact.
	 */
	public Bytes bytes(ZipLocation location) throws IOException
	{
		Bytes range = fileRanges.subRange(location.offset(), location.compressedSize());
		switch (location.method())
		{
		case ZipIndex.STORED:
			return Bytes.share(range);
		case ZipIndex.DEFLATED:
			return Bytes.wrap(inflate(range, location));
		default:
			throw new IOException("Unsupported compression method " + location.method() + ": " + location);
		}
	}

	private static byte[] inflate(Bytes range, ZipLocation location) throws IOException
	{
		byte[] buf = new byte[location.size()];
		InputStream input = new CompressedStream(Bytes.share(range).stream());
		try
		{
			int count = 0;
			while (count < buf.length)
			{
				int read = input.read(buf, count, buf.length - count);
				if (read == -1)
					throw new EOFException("Truncated entry: " + location);
				count += read;
			}
			return buf;
		}
		finally
		{
			input.close();
		}
	}

	private final BytesRange fileRanges;
}
