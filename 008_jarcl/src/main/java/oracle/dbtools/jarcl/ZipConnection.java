/*
 * Serves one nested-JAR entry as a URLConnection: the JarClassLoader is taken from the thread
 * context loader chain at construction, and the entry's bytes are fetched from it on the first
 * connect or stream request.
 */
package oracle.dbtools.jarcl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import oracle.dbtools.jarcl.zip.Bytes;
import oracle.dbtools.jarcl.zip.ZipLocation;

/**
 * Connection to one entry of a nested JAR. The entry is read, uncompressed, on connect.
 */
class ZipConnection extends URLConnection
{
   private final JarClassLoader loader;
   private final ZipLocation location;
   private Bytes bytes;

   ZipConnection(URL url, ZipLocation location) throws IOException
   {
      super(url);
      this.location = location;
      // Resolved here, so construction fails with FileNotFoundException when no JarClassLoader is
      // in the context chain.
      this.loader = NestedResourceHandler.loader(url);
   }

   @Override
   public void connect() throws IOException
   {
      // Repeated calls reuse the bytes already read.
      if (connected)
         return;
      bytes = loader.bytes(location);
      connected = true;
   }

   @Override
   public int getContentLength()
   {
      return location.size();
   }

   @Override
   public long getContentLengthLong()
   {
      return location.size();
   }

   @Override
   public InputStream getInputStream() throws IOException
   {
      connect();
      return bytes.stream();
   }
}
