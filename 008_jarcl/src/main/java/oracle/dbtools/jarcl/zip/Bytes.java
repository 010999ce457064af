/*
 * Read-only byte access over a ByteBuffer with five backings: a plain buffer (wrap), a
 * memory-mapped file (map), a lazily sliced window of another Bytes (subRange), a duplicate with
 * its own position (share), and per-range file reads cached by offset and size (fileRanges).
 * Subclasses supply only byteBuffer(), and the shared methods read through it, so relative getters
 * move that buffer's position. close frees direct and mapped buffers at once through the buffer's
 * cleaner, found by reflection; the buffer must not be read after that.
 */
package oracle.dbtools.jarcl.zip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Bytes implements BytesRange
{
	protected Bytes()
	{	
	}

	/**
	 * Returns the backing array itself when it spans exactly the whole buffer, so callers must not
	 * change it. Otherwise it copies bytes 0 up to the limit and restores the position.
	 */
	public byte[] bytes()
	{
		ByteBuffer byteBuffer = byteBuffer();
		if (bytesIsCopy())
		{
			byte[] buf = new byte[byteBuffer.limit()];
			int currentPosition = byteBuffer.position();
			try
			{
				byteBuffer.position(0);
				byteBuffer.get(buf, 0, byteBuffer.limit());
			}
			finally
			{
				byteBuffer.position(currentPosition);
			}
			return buf;
		}
		return byteBuffer.array();
	}

	public boolean bytesIsCopy()
	{
		ByteBuffer byteBuffer = byteBuffer();
		// A heap buffer wrapped over a full array is not a copy. An array slice at offset 8, a
		// direct buffer and a mapped file all are.
		return !(byteBuffer.hasArray() && byteBuffer.arrayOffset() == 0 && byteBuffer.limit() == byteBuffer.capacity());
	}

	public void close()
	{
		ByteBuffer byteBuffer = byteBuffer();
		// Heap buffers are left to garbage collection; only direct or mapped ones are released.
		if (byteBuffer != null && (byteBuffer.isDirect() || byteBuffer instanceof MappedByteBuffer))
			release(byteBuffer);
	}

	public Bytes get(byte[] dst)
	{
		byteBuffer().get(dst);
		return this;
	}

	public Bytes get(byte[] buffer, int offset, int length)
	{
		byteBuffer().get(buffer, offset, length);
		return this;
	}

	public int getInt()
	{
		return byteBuffer().getInt();
	}

	/**
	 * Absolute reads at an index leave the position unchanged and use the buffer's byte order.
	 */
	public int getInt(int index)
	{
		return byteBuffer().getInt(index);
	}

	public short getShort()
	{
		return byteBuffer().getShort();
	}

	/**
	 * The signed short is widened to int, so bytes FF FF read as -1, not 65535.
	 */
	public int getShort(int index)
	{
		return byteBuffer().getShort(index);
	}

	public int position()
	{
		return byteBuffer().position();
	}

	public Bytes position(int position)
	{
		byteBuffer().position(position);
		return this;
	}

	/**
	 * The size is the limit, not the capacity, and does not depend on the position.
	 */
	public int size()
	{
		return byteBuffer().limit();
	}

	/**
	 * Goes through bytes(), so the stream may be backed by a full copy of the buffer.
	 */
	public InputStream stream()
	{
		return new ByteArrayInputStream(bytes());
	}

	@Override
	public Bytes subRange(int offset, int size)
	{
		return new BytesSubRange(this, offset, size);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("size: " + size());
		builder.append(" position: " + position());
		builder.append("\n");
		ByteBuffer byteBuffer = byteBuffer();
		int length = byteBuffer.limit();
		// Direct and mapped buffers have no array, so they get no hex dump.
		if (byteBuffer.hasArray())
		{
			byte[] buf = byteBuffer.array();
			int offset = byteBuffer.arrayOffset();
			builder.append("arrayOffset:" + offset);
			builder.append("\n");
			buf = Arrays.copyOfRange(buf, offset, offset + length);
			builder.append(HexDump.dump(buf));
		}
		return builder.toString();
	}

	protected abstract ByteBuffer byteBuffer();

	/**
	 * Builds a zero-based view of bytes offset to offset+size. duplicate leaves this buffer's
	 * position alone, slice starts the view at offset, and limit cuts it to size; for example,
	 * offset 30 and size 10 on a 100-byte buffer gives a view whose index 0 is byte 30 and whose
	 * limit is 10. The order is set again because the new views do not keep it.
	 */
	protected ByteBuffer byteBufferSubRange(int offset, int size)
	{
		ByteBuffer byteBuffer = byteBuffer();
		ByteBuffer child = byteBuffer.duplicate();
		child.position(offset);
		child = child.slice();
		child.limit(size);
		return order(byteBuffer.order(), child);
	}

	/**
	 * Null entries are skipped.
	 */
	public static void close(Bytes... buffers)
	{
		for (Bytes buffer : buffers)
		{
			if (buffer != null)
				buffer.close();
		}
	}

	public static BytesRange fileRanges(File file) throws IOException
	{
		return new FileRanges(file);
	}

	public static Bytes map(File file) throws IOException
	{
		return new MappedBytes(file);
	}

	/**
	 * Duplicates first, so the given buffer keeps its own order and position while the result
	 * shares its content.
	 */
	public static Bytes order(ByteOrder byteOrder, Bytes bytes)
	{
		ByteBuffer buffer = bytes.byteBuffer().duplicate();
		return wrap(byteOrder, buffer);
	}

	public static Bytes share(Bytes bytes)
	{
		return new SharedBytes(bytes);
	}

	/**
	 * Wraps in big-endian order by default.
	 */
	public static Bytes wrap(byte[] bytes)
	{
		return wrap(ByteOrder.BIG_ENDIAN, bytes);
	}

	public static Bytes wrap(ByteOrder byteOrder, byte[] bytes)
	{
		return wrap(byteOrder, ByteBuffer.wrap(bytes));
	}

	public static Bytes wrap(ByteOrder byteOrder, ByteBuffer bytes)
	{
		return new BytesBuffer(order(byteOrder, bytes));
	}

	/**
	 * Reads one range into a new direct buffer of exactly size bytes, in native order, opening and
	 * closing the file on every call. A single read may fill fewer bytes, and flip then sets the
	 * limit to the count actually read.
	 */
	private static Bytes bytes(SubRange subRange, File file) throws IOException
	{
		RandomAccessFile raf = null;
		FileChannel fc = null;
		try
		{
			raf = new RandomAccessFile(file, "r");
			fc = raf.getChannel();
			ByteBuffer direct = ByteBuffer.allocateDirect(subRange.size);
			fc.position(subRange.offset);
			fc.read(direct);
			direct.flip();
			return wrap(ByteOrder.nativeOrder(), direct);
		}
		finally
		{
			if (fc != null)
				fc.close();
			if (raf != null)
				raf.close();
		}
	}

	/**
	 * Changes the order in place only when it differs, returning the same buffer.
	 */
	private static ByteBuffer order(ByteOrder byteOrder, ByteBuffer bytes)
	{
		if (bytes.order().equals(byteOrder))
			return bytes;
		return bytes.order(byteOrder);
	}

	/**
	 * Calls cleaner().clean() reflectively to free direct or mapped memory now. If that cannot be
	 * reached on the runtime, the failure is only logged and the memory waits for collection.
	 */
	private static void release(ByteBuffer byteBuffer)
	{
		try
		{
			Method cleanerMethod = byteBuffer.getClass().getMethod("cleaner");
			cleanerMethod.setAccessible(true);
			Object cleaner = cleanerMethod.invoke(byteBuffer);
			if (cleaner != null)
			{
				Method cleanMethod = cleaner.getClass().getMethod("clean");
				cleanMethod.setAccessible(true);
				cleanMethod.invoke(cleaner);
			}
		}
		catch (Throwable t)
		{
			LOG.log(Level.SEVERE, t.getMessage(), t);
		}
	}

	private static final Logger LOG = Logger.getLogger(Bytes.class.getName());

	private static class BytesBuffer extends Bytes
	{
		private BytesBuffer(ByteBuffer byteBuffer)
		{
			this.byteBuffer = byteBuffer;
		}

		@Override
		protected ByteBuffer byteBuffer()
		{
			return byteBuffer;
		}

		private final ByteBuffer byteBuffer;
	}

	/**
	 * Window of a parent whose offset and size are fixed at construction and whose buffer is made
	 * on first use.
	 */
	private static class BytesSubRange extends Bytes
	{
		private BytesSubRange(Bytes parent, int offset, int size)
		{
			this.parent = parent;
			this.offset = offset;
			this.size = size;
		}

		@Override
		protected ByteBuffer byteBuffer()
		{
			// If two threads build the view at once, the one that loses compareAndSet releases its
			// own buffer, and both return the winner's.
			ByteBuffer existing = byteBuffer.get();
			if (existing == null)
			{
				ByteBuffer bytes = parent.byteBufferSubRange(offset, size);
				if (!byteBuffer.compareAndSet(null, bytes))
					release(bytes);
			}
			return byteBuffer.get();
		}

		private final AtomicReference<ByteBuffer> byteBuffer = new AtomicReference<ByteBuffer>(null);
		private final int offset;
		private final Bytes parent;
		private final int size;
	}

	/**
	 * Caches one Bytes per distinct offset and size pair, so repeated requests for the same range
	 * reuse the buffer. Overlapping but unequal ranges are read and cached separately.
	 */
	private static class FileRanges implements BytesRange
	{
		private FileRanges(File file)
		{
			this.file = file;
		}

		@Override
		public Bytes subRange(int offset, int size)
		{
			try
			{
				SubRange subRange = new SubRange(offset, size);
				Bytes bytes = ranges.get(subRange);
				if (bytes == null)
				{
					bytes = bytes(subRange, file);
					if (ranges.putIfAbsent(subRange, bytes) != null)
						close(bytes);
				}
				return bytes;
			}
			catch (IOException e)
			{
				// The I/O failure becomes unchecked because subRange cannot throw IOException.
				throw new IllegalStateException(e);
			}
		}

		private final ConcurrentMap<SubRange, Bytes> ranges = new ConcurrentHashMap<Bytes.SubRange, Bytes>();
		private final File file;
	}

	private static class MappedBytes extends Bytes
	{
		/**
		 * Maps the whole file read-only up front and keeps the channel and file open until close.
		 * A file over Integer.MAX_VALUE bytes cannot be mapped as one buffer.
		 */
		private MappedBytes(File file)
		{
			this.file = file;
			try
			{
				raf = new RandomAccessFile(file, "r");
				fc = raf.getChannel();
				byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Releases the mapping first, then closes the channel and the file; close errors are
		 * logged at FINE only.
		 */
		public void close()
		{
			try
			{
				super.close();
				if (fc != null)
					fc.close();
				if (raf != null)
					raf.close();
			}
			catch (IOException e)
			{
				LOG.log(Level.FINE, e.getMessage(), e);
			}
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(file.getAbsolutePath());
			builder.append("\n");
			builder.append(super.toString());
			return builder.toString();
		}

		@Override
		protected ByteBuffer byteBuffer()
		{
			return byteBuffer;
		}

		private final MappedByteBuffer byteBuffer;
		private final FileChannel fc;
		private final File file;
		private final RandomAccessFile raf;
	}

	/**
	 * Shares the target's content through a duplicate that has its own position and limit.
	 */
	private static class SharedBytes extends Bytes
	{
		SharedBytes(Bytes target)
		{
			this.target = target.byteBuffer().duplicate();
		}

		/**
		 * Closing does nothing, so the shared content stays usable and its owner must release it.
		 */
		@Override
		public void close()
		{
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("size: " + size());
			builder.append(" position: " + position());
			builder.append("\n");
			ByteBuffer byteBuffer = byteBuffer();
			int length = byteBuffer.limit();
			if (byteBuffer.hasArray())
			{
				byte[] buf = byteBuffer.array();
				int offset = byteBuffer.arrayOffset();
				builder.append("arrayOffset:" + offset);
				builder.append("\n");
				buf = Arrays.copyOfRange(buf, offset, offset + length);
				builder.append(HexDump.dump(buf));
			}
			return builder.toString();
		}

		@Override
		protected ByteBuffer byteBuffer()
		{
			return target;
		}

		private final ByteBuffer target;
	}

	/**
	 * Cache key for FileRanges; two keys are equal when both offset and size match.
	 */
	private static final class SubRange
	{
		private SubRange(int offset, int size)
		{
			this.offset = offset;
			this.size = size;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SubRange other = (SubRange) obj;
			if (offset != other.offset)
				return false;
			if (size != other.size)
				return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + offset;
			result = prime * result + size;
			return result;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("SubRange [offset=");
			builder.append(offset);
			builder.append(", size=");
			builder.append(size);
			builder.append("]");
			return builder.toString();
		}

		private final int offset;
		private final int size;
	}

	private static abstract class HexDump
	{
		/**
		 * Returns the bytes as hex/ascii values in fixed width columns. Eg.
		 * 
		 * <pre>
		 * 50 4B 03 04  14 00 00 00  08 00 00 00  00 00 87 34  PK...........4
		 * FC 7D E4 17  2C 19 00 00  D4 34 00 00  24 00 09 00  .}..,....4..$...
		 * 4D 45 54 41  2D 49 4E 46  2F 4D 41 4E  49 46 45 53  META-INF/MANIFES
		 * 54 2E 4D 46  55 54 0A 00  02 00 00 00  00 00 2B 14  T.MFUT........+.
		 * F2 51 14 05  AC 2A 2E 01  46 6A 12 D1  6E 66 3D 95  .Q...*..Fj..nf=.
		 * </pre>
		 * 
		 * @param bytes
		 *           the bytes to dump
		 */
		public static String dump(byte[] bytes)
		{
			try
			{
				return dump(new ByteArrayInputStream(bytes));
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, e.getMessage(), e);
				return "";
			}
		}

		/**
		 * Reads 16 bytes per line. The buffer is zero-filled after each line, so a short last read
		 * prints trailing 00 bytes and dots.
		 */
		public static String dump(InputStream input) throws IOException
		{
			StringBuilder text = new StringBuilder();
			byte[] buf = new byte[BYTES_PER_LINE];
			int read = input.read(buf);
			while (read != -1)
			{
				text.append(encode(buf));
				text.append(ascii(buf));
				Arrays.fill(buf, (byte) 0);
				read = input.read(buf);
				text.append('\n');
			}
			return text.toString();
		}

		/**
		 * Printable ASCII from 32 to 126 shows as itself and everything else as a dot. Bytes are
		 * signed, so values of 0x80 and up are negative and also become dots.
		 */
		private static String ascii(byte[] bytes)
		{
			char[] chars = new char[bytes.length];
			Arrays.fill(chars, '.');
			for (int i = 0; i < bytes.length; i++)
			{
				byte b = bytes[i];
				if (b >= 32 && b <= 126)
					chars[i] = (char) b;
			}
			return new String(chars);
		}

		private static String encode(byte[] bytes)
		{
			// Three chars per byte plus one extra space after every fourth byte, so 16 bytes give
			// 48 + 4 = 52 chars.
			char[] chars = new char[3 * bytes.length + bytes.length / SPACER];
			for (int i = 0, j = 0; i < bytes.length; i++, j++)
			{
				// The high nibble comes first, so 0x4B gives '4' then 'B'; the mask stops sign
				// extension of negative bytes.
				chars[j] = HEX_CHARS[(bytes[i] & 0xF0) >>> 4];
				chars[++j] = HEX_CHARS[bytes[i] & 0x0F];
				chars[++j] = ' ';
				if (isDivisible(i + 1, SPACER))
					chars[++j] = ' ';
			}
			return new String(chars);
		}

		private static boolean isDivisible(int index, int divisor)
		{
			// The index is one-based, so a gap follows bytes 4, 8, 12 and 16.
			return index != 0 && index % divisor == 0;
		}

		private static final int BYTES_PER_LINE = 16;
		private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
		private static final int SPACER = 4;
	}
}
