/*
 * Inflates raw DEFLATE data with no zlib header, since the Inflater is created with nowrap set,
 * reading through a 4096-byte input buffer.
 */
package oracle.dbtools.jarcl.zip;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class CompressedStream extends InflaterInputStream
{
	public CompressedStream(InputStream in)
	{
		super(in, new Inflater(true), 0x1000);
		try
		{
			// Reflection marks the inflater as the stream's own, so close also ends it. If the
			// field is absent, the error is printed and the stream still works.
			Field usesDefaultInflater = InflaterInputStream.class.getDeclaredField("usesDefaultInflater");
			usesDefaultInflater.setAccessible(true);
			usesDefaultInflater.setBoolean(this, true);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
