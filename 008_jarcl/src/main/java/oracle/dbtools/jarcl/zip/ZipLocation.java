package oracle.dbtools.jarcl.zip;

/**
 * One entry of a JAR nested in the outer file: where its data starts in the outer file, how it is
 * stored, and the path that names it, such as "lib/x.jar!/a/b/C.class".
 */
public final class ZipLocation
{
	/**
	 * @param jar
	 *           name of the nested JAR within the outer file, or null for an entry of the outer
	 *           file itself
	 * @param offset
	 *           offset of the entry's data from the start of the outer file
	 */
	public ZipLocation(String jar, String name, int offset, int compressedSize, int size, int method)
	{
		this.jar = jar;
		this.name = name;
		this.offset = offset;
		this.compressedSize = compressedSize;
		this.size = size;
		this.method = method;
	}

	public int compressedSize()
	{
		return compressedSize;
	}

	public String jar()
	{
		return jar;
	}

	/**
	 * 0 for stored, 8 for deflated.
	 */
	public int method()
	{
		return method;
	}

	public String name()
	{
		return name;
	}

	public int offset()
	{
		return offset;
	}

	/**
	 * The nested JAR's name, "!/" and the entry name. ZipIndex.byPath maps it back.
	 */
	public String path()
	{
		if (jar == null)
			return name;
		return jar + SEPARATOR + name;
	}

	/**
	 * The uncompressed size.
	 */
	public int size()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return path();
	}

	static final String SEPARATOR = "!/";

	private final int compressedSize;
	private final String jar;
	private final int method;
	private final String name;
	private final int offset;
	private final int size;
}
