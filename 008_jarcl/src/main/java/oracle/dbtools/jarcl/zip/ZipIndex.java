package oracle.dbtools.jarcl.zip;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Index of the entries of every JAR nested in an outer ZIP file. Nested JARs must be stored, not
 * compressed, in the outer file, so that their entries can be read by file offset. Everything
 * needed is copied out while indexing, so the given bytes may be released afterwards.
 */
public class ZipIndex
{
	/**
	 * @param bytes
	 *           the whole outer file
	 * @param suffix
	 *           the name ending of the outer entries that are nested JARs, such as ".jar"
	 */
	public ZipIndex(Bytes bytes, String suffix) throws IOException
	{
		// ZIP fields are little-endian.
		Bytes zip = Bytes.order(ByteOrder.LITTLE_ENDIAN, bytes);
		for (ZipLocation outer : entries(zip, null, 0))
		{
			if (!outer.name().endsWith(suffix))
				continue;
			if (outer.method() != STORED)
				throw new IOException("Nested archive must be stored, not compressed: " + outer.name());
			jars.add(outer.name());
			Bytes jar = zip.subRange(outer.offset(), outer.size());
			// Nested JARs are added in the outer file's order, so the first match wins in locate.
			for (ZipLocation location : entries(jar, outer.name(), outer.offset()))
			{
				List<ZipLocation> locations = index.get(location.name());
				if (locations == null)
				{
					locations = new ArrayList<ZipLocation>(1);
					index.put(location.name(), locations);
				}
				locations.add(location);
			}
		}
	}

	/**
	 * Maps a path made by ZipLocation.path(), such as "lib/x.jar!/a/b/C.class", back to its
	 * location. Returns null when it is unknown.
	 */
	public ZipLocation byPath(String path)
	{
		int separator = path.indexOf(ZipLocation.SEPARATOR);
		if (separator == -1)
			return null;
		String jar = path.substring(0, separator);
		String name = path.substring(separator + ZipLocation.SEPARATOR.length());
		for (ZipLocation location : locate(name))
		{
			if (jar.equals(location.jar()))
				return location;
		}
		return null;
	}

	/**
	 * Every location of the entry <tt>name</tt>, one per nested JAR holding it, in the order of the
	 * nested JARs. Empty when none holds it.
	 */
	public Iterable<ZipLocation> locate(String name)
	{
		List<ZipLocation> locations = index.get(name);
		if (locations == null)
			return Collections.emptyList();
		return locations;
	}

	/**
	 * The names of the nested JARs.
	 */
	@Override
	public String toString()
	{
		return jars.toString();
	}

	/**
	 * Reads the central directory of <tt>zip</tt>. <tt>base</tt> is the offset of <tt>zip</tt> in
	 * the outer file, so that the locations returned hold offsets from the start of the outer file.
	 */
	private static List<ZipLocation> entries(Bytes zip, String jar, int base) throws IOException
	{
		int end = endOfCentralDirectory(zip);
		int offset = zip.getInt(end + 16);
		int limit = offset + zip.getInt(end + 12);
		List<ZipLocation> entries = new ArrayList<ZipLocation>();
		while (offset < limit)
		{
			if (zip.getInt(offset) != CENTRAL_HEADER)
				throw new IOException("Invalid central directory entry at " + offset + " in " + name(jar));
			int method = unsigned(zip.getShort(offset + 10));
			int compressedSize = zip.getInt(offset + 20);
			int size = zip.getInt(offset + 24);
			int nameLength = unsigned(zip.getShort(offset + 28));
			int extraLength = unsigned(zip.getShort(offset + 30));
			int commentLength = unsigned(zip.getShort(offset + 32));
			int localHeader = zip.getInt(offset + 42);
			String name = string(zip, offset + 46, nameLength);
			entries.add(new ZipLocation(jar, name, base + data(zip, localHeader), compressedSize, size, method));
			offset += 46 + nameLength + extraLength + commentLength;
		}
		return entries;
	}

	/**
	 * The offset of an entry's data: after its local header, whose name and extra field lengths
	 * may differ from those in the central directory.
	 */
	private static int data(Bytes zip, int localHeader) throws IOException
	{
		if (zip.getInt(localHeader) != LOCAL_HEADER)
			throw new IOException("Invalid local header at " + localHeader);
		return localHeader + 30 + unsigned(zip.getShort(localHeader + 26)) + unsigned(zip.getShort(localHeader + 28));
	}

	/**
	 * Searches backwards, over a comment of up to 65535 bytes, for the end of central directory
	 * record.
	 */
	private static int endOfCentralDirectory(Bytes zip) throws IOException
	{
		int last = zip.size() - 22;
		int first = Math.max(0, last - 0xFFFF);
		for (int end = last; end >= first; end--)
		{
			if (zip.getInt(end) == END_HEADER)
				return end;
		}
		throw new IOException("Not a ZIP file: no end of central directory");
	}

	private static String name(String jar)
	{
		return jar == null ? "outer file" : jar;
	}

	private static String string(Bytes zip, int offset, int length)
	{
		byte[] buf = new byte[length];
		zip.position(offset);
		zip.get(buf);
		return new String(buf, UTF8);
	}

	private static int unsigned(int value)
	{
		return value & 0xFFFF;
	}

	private final Map<String, List<ZipLocation>> index = new HashMap<String, List<ZipLocation>>();
	private final List<String> jars = new ArrayList<String>();

	private static final int CENTRAL_HEADER = 0x02014b50;
	private static final int END_HEADER = 0x06054b50;
	private static final int LOCAL_HEADER = 0x04034b50;
	static final int STORED = 0;
	static final int DEFLATED = 8;
	private static final Charset UTF8 = Charset.forName("UTF-8");
}
