/*
 * Class loader that serves classes and resources from entries indexed inside one ZIP file, which
 * Entrypoint passes as its own JAR. Construction maps the file just long enough to build a
 * ZipIndex, passing ".jar" to it. It keeps a ZipLocations backed by per-range file reads for later
 * access to entry bytes. findClass and findResources look names up in the index and expose
 * resources as jarcl: URLs. resource(URL) resolves the path of such a URL back to a ZipConnection.
 * By standard ClassLoader delegation, findClass runs only after the parent fails to load the name.
 */
package oracle.dbtools.jarcl;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.jarcl.zip.Bytes;
import oracle.dbtools.jarcl.zip.ZipIndex;
import oracle.dbtools.jarcl.zip.ZipLocation;
import oracle.dbtools.jarcl.zip.ZipLocations;

class JarClassLoader extends ClassLoader
{
   private final ZipLocations zipLocations;
   private final ZipIndex zipIndex;

   private JarClassLoader(ClassLoader parent, File zipFile) throws IOException
   {
      super(parent);
      Bytes bytes = null;
      try
      {
         // The whole file is mapped only while the index is built, and the finally releases the
         // mapping even if indexing throws.
         bytes = Bytes.map(zipFile);
         zipIndex = new ZipIndex(bytes, ".jar");
      }
      finally
      {
         Bytes.close(bytes);
      }
      // Entry bytes are later read through FileRanges, which reads each requested offset and size
      // from the file into its own buffer and caches it by range.
      zipLocations = new ZipLocations(Bytes.fileRanges(zipFile));

   }

   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("JarClassLoader [classpath=");
      builder.append(zipIndex);
      builder.append("]");
      return builder.toString();
   }

   @Override
   protected Class<?> findClass(String name) throws ClassNotFoundException
   {
      Bytes bytes = null;
      try
      {
         // For example, a.b.Main becomes a/b/Main.class.
         String path = name.replace('.', '/') + ".class";
         bytes = bytes(path);
         // For a name not in the index, the base findClass throws ClassNotFoundException.
         if (bytes == null)
            return super.findClass(name);
         int lastPeriod = name.lastIndexOf('.');
         // A class in the default package has no period and defines no package.
         if (lastPeriod != -1)
         {
            String pkg = name.substring(0, lastPeriod);
            // getPackage also searches ancestor loaders, so a package already known to the parent
            // is not defined again; new packages get no manifest attributes.
            if (super.getPackage(pkg) == null)
               super.definePackage(pkg, null, null, null, null, null, null, null);
         }
         byte byteCode[] = bytes.bytes();
         return super.defineClass(name, byteCode, 0, byteCode.length);
      }
      catch (IOException e)
      {
         // An I/O failure while reading the entry becomes ClassNotFoundException, keeping the
         // original cause.
         throw new ClassNotFoundException(e.getMessage(), e);
      }
      finally
      {
         Bytes.close(bytes);
      }
   }

   @Override
   protected URL findResource(String name)
   {
      try
      {
         // Returns the first match from findResources; an I/O failure reads as not found.
         Enumeration<URL> resources = findResources(name);
         if (!resources.hasMoreElements())
            return null;
         return resources.nextElement();
      }
      catch (IOException e)
      {
         return null;
      }
   }

   @Override
   protected Enumeration<URL> findResources(String name) throws IOException
   {
      return enumeration(resources(name));
   }

   Bytes bytes(ZipLocation location) throws IOException
   {
      return zipLocations.bytes(location);
   }

   /**
    * Resolves a jarcl: URL back to its entry by looking up the URL path in the index. A missing
    * path or entry throws FileNotFoundException carrying the full URL.
    */
   URLConnection resource(URL url) throws IOException
   {
      String path = url.getPath();
      if (path == null)
         throw new FileNotFoundException(url.toExternalForm());
      ZipLocation location = zipIndex.byPath(path);
      if (location == null)
         throw new FileNotFoundException(url.toExternalForm());
      return new ZipConnection(url, location);
   }

   private Bytes bytes(String name) throws IOException
   {
      // Only the first location the index returns for the name is used.
      Iterator<ZipLocation> iterator = zipIndex.locate(name).iterator();
      if (iterator.hasNext())
      {
         return bytes(iterator.next());
      }
      return null;
   }

   /**
    * Enumeration view over the list, as the ClassLoader resource methods require.
    */
   private Enumeration<URL> enumeration(List<URL> urls)
   {
      final Iterator<URL> iter = urls.iterator();
      return new Enumeration<URL>() {
         @Override
         public boolean hasMoreElements()
         {
            return iter.hasNext();
         }

         @Override
         public URL nextElement()
         {
            return iter.next();
         }
      };
   }

   private List<URL> resources(String name) throws IOException
   {
      List<URL> urls = new ArrayList<URL>();
      for (ZipLocation location : zipIndex.locate(name))
      {
         urls.add(url(location));
      }
      return urls;
   }

   /**
    * Builds a URL of the form jarcl:<entry path>. Parsing it needs the factory installed by setup;
    * otherwise the URL constructor throws MalformedURLException for the unknown protocol.
    */
   private URL url(ZipLocation location) throws MalformedURLException
   {
      StringBuilder builder = new StringBuilder();
      builder.append("jarcl");
      builder.append(':');
      builder.append(location.path());
      return new URL(builder.toString());
   }

   public static ClassLoader classLoader(ClassLoader parent, File jar) throws IOException
   {
      // The given parent may be replaced first when the useOracleHome system property is set.
      return new JarClassLoader(getParentClassLoader(parent), jar);
   }

   public static void setup()
   {
      URL.setURLStreamHandlerFactory(new HandlerFactory());
   }

   /**
    * Closes each non-null argument in order; the first IOException stops the rest and is rethrown
    * unchecked.
    */
   static void close(Closeable... closeables)
   {
      for (Closeable closeable : closeables)
      {
         if (closeable != null)
         {
            try
            {
               closeable.close();
            }
            catch (IOException e)
            {
               throw new RuntimeException(e);
            }
         }
      }
   }

   /**
    * Copies input to output until end of stream and returns the count, or -1 if either stream is
    * null. Neither stream is closed here.
    */
   static long drain(InputStream input, OutputStream output) throws IOException
   {
      if (input == null || output == null)
         return -1;
      ReadableByteChannel source = Channels.newChannel(input);
      WritableByteChannel destination = Channels.newChannel(output);
      return drain(source, destination);
   }

   private static long drain(ReadableByteChannel source, WritableByteChannel destination) throws IOException
   {
      long length = 0;
      ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
      // Each pass flips the buffer for writing, then compact keeps any bytes the destination did
      // not take in front of the next read.
      while (source.read(buffer) != -1)
      {
         buffer.flip();
         length += buffer.limit();
         destination.write(buffer);
         buffer.compact();
      }
      // After end of stream, bytes still held from a partial write are written out.
      buffer.flip();
      while (buffer.hasRemaining())
         destination.write(buffer);
      return length;
   }

   private static ClassLoader getParentClassLoader(ClassLoader cl)
   {
      ClassLoader parent = cl;
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
      if (Boolean.getBoolean("useOracleHome"))
         parent = OracleHomeClassLoader.reparentClassLoader(cl);
      return parent;
   }

   /**
    * Output stream that discards every write and ignores flush and close.
    */
   static final OutputStream NOP = new OutputStream() {
      @Override
      public void close() throws IOException
      {
      }

      @Override
      public void flush() throws IOException
      {
      }

      @Override
      public void write(byte[] b) throws IOException
      {
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException
      {
      }

      @Override
      public void write(int b) throws IOException
      {
      }
   };

   private static final int BUFFER_SIZE = 64 * 1024;
}
