package oracle.dbtools.jarcl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts the JAR files of a local installation home, named by the ORACLE_HOME environment variable,
 * between a loader and its nested-JAR child.
 */
final class OracleHomeClassLoader
{
   private OracleHomeClassLoader()
   {
   }

   /**
    * Returns a loader over the home's JAR files with <tt>cl</tt> as parent, or <tt>cl</tt> itself
    * when there is no home or it holds no JAR files.
    */
   static ClassLoader reparentClassLoader(ClassLoader cl)
   {
      String home = System.getenv(HOME);
      if (home == null || home.isEmpty())
         return cl;
      List<URL> urls = new ArrayList<URL>();
      for (String folder : FOLDERS)
      {
         File[] files = new File(home, folder).listFiles();
         if (files == null)
            continue;
         Arrays.sort(files);
         for (File file : files)
         {
            if (file.isFile() && file.getName().endsWith(".jar"))
               urls.add(url(file));
         }
      }
      if (urls.isEmpty())
         return cl;
      return new URLClassLoader(urls.toArray(new URL[urls.size()]), cl);
   }

   private static URL url(File file)
   {
      try
      {
         return file.toURI().toURL();
      }
      catch (MalformedURLException e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static final String HOME = "ORACLE_HOME";

   /**
    * The home's folders of driver, pool and library JAR files.
    */
   private static final String[] FOLDERS = { "jdbc/lib", "ucp/lib", "jlib" };
}
