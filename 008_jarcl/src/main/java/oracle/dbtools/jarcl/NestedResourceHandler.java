package oracle.dbtools.jarcl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of jarcl: URLs. It serves them through the first JarClassLoader among the thread
 * context loader and its parents; Entrypoint makes the JarClassLoader the context loader.
 */
final class NestedResourceHandler extends URLStreamHandler
{
   private NestedResourceHandler()
   {
   }

   @Override
   protected URLConnection openConnection(URL u) throws IOException
   {
      return loader(u).resource(u);
   }

   /**
    * Throws FileNotFoundException when no JarClassLoader is in the context loader's chain.
    */
   static JarClassLoader loader(URL url) throws IOException
   {
      for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent())
      {
         if (cl instanceof JarClassLoader)
            return (JarClassLoader) cl;
      }
      throw new FileNotFoundException("No nested class loader in the thread context for: " + url.toExternalForm());
   }

   static final NestedResourceHandler INSTANCE = new NestedResourceHandler();
}
