package oracle.dbtools.jarcl.zip;

/**
 * A source of byte windows, each given by offset and size within a larger whole.
 */
public interface BytesRange
{
	/**
	 * Returns the <tt>size</tt> bytes that start at <tt>offset</tt>.
	 */
	Bytes subRange(int offset, int size);
}
