/*
 * Starts a program from the JAR that holds this class. main finds its own JAR file and installs
 * the URL handler factory. It then builds a JarClassLoader over that file, with the thread's
 * context loader as parent. The target class name comes from jarcl.properties, read through the
 * parent loader, and the target's main is called reflectively. A public main(URL, String[]) is
 * preferred and receives the launcher JAR's URL; otherwise main(String[]) is called with the same
 * arguments.
 */
package oracle.dbtools.jarcl;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

public class Entrypoint
{
   public static void main(String[] args) throws Exception
   {
      File jar = jar(Entrypoint.class);
      // Must run before any jarcl: URL is built. URL.setURLStreamHandlerFactory can be set only
      // once per JVM, and a second call throws an Error.
      JarClassLoader.setup();
      try
      {
         ClassLoader parent = Thread.currentThread().getContextClassLoader();
         ClassLoader cl = JarClassLoader.classLoader(parent, jar);
         // The name is read through the parent loader, not the new one. When jarcl.properties or
         // its main.class key is missing, a null name is passed to loadClass, and whatever that
         // raises lands in the catch below.
         String mainClassName = mainClassName(parent);
         Class<?> mainClass = cl.loadClass(mainClassName);
         // The context loader is switched only after the main class has loaded, so code the target
         // runs through the context loader sees the JAR's classes.
         Thread.currentThread().setContextClassLoader(cl);
         // getMethod finds public methods only, and the two-argument form is tried first.
         Method mainMethod = method(mainClass, "main", URL.class, String[].class);
         if (mainMethod == null)
         {
            mainMethod = method(mainClass, "main", String[].class);
            // Neither signature exists; this exception has no message, so only its stack trace is
            // printed usefully.
            if (mainMethod == null)
               throw new IllegalStateException();
            mainMethod.invoke(null, new Object[] { args });
         }
         else
         {
            URL jarUrl = jar(Entrypoint.class).toURI().toURL();
            mainMethod.invoke(null, jarUrl, args);
         }
      }
      catch (Throwable t)
      {
         // Every failure is printed to standard out, and the process exits with status 1. For an
         // exception thrown by the target main, the message is that of the
         // InvocationTargetException wrapper, and the cause appears in the stack trace.
         LOG.println(t.getMessage());
         t.printStackTrace(LOG);
         System.exit(1);
      }
   }

   /**
    * Returns the public method with these parameter types, or null when it is absent or access is
    * denied, so callers test for null instead of catching.
    */
   private static Method method(Class<?> type, String name, Class<?>... parameterTypes)
   {
      try
      {
         return type.getMethod(name, parameterTypes);
      }
      catch (SecurityException e)
      {
         return null;
      }
      catch (NoSuchMethodException e)
      {
         return null;
      }
   }

   /**
    * Returns the JAR file containing the code location of <tt>classInJar</tt>
    * 
    * @param classInJar
    *           Any class within the JAR file of interest
    * @return a File reference to the JAR file of <tt>classInJar</tt>
    * @throws IOException
    */
   static File jar(Class<?> classInJar) throws IOException
   {
      // The code source location is normally a file: URL naming the JAR or class directory.
      URL url = classInJar.getProtectionDomain().getCodeSource().getLocation();
      // A missing location is only reported on standard out with a SEVERE prefix.
      if (url == null)
         severe("Cannot determine code source location of: " + classInJar.getName());
      try
      {
         return new File(url.toURI());
      }
      catch (URISyntaxException e)
      {
         // A location URL that is not a valid URI reaches the caller as an IOException.
         throw new IOException(e);
      }
   }

   /**
    * Closes quietly: null is ignored, and a close failure is printed as a warning instead of
    * thrown.
    */
   private static void close(Closeable closeable)
   {
      if (closeable != null)
         try
         {
            closeable.close();
         }
         catch (IOException e)
         {
            warning(e);
         }
   }

   /**
    * Returns the main.class value from jarcl.properties on the given loader. It returns null when
    * the resource or key is missing or reading fails, and the stream is closed in every case.
    */
   private static String mainClassName(ClassLoader cl)
   {
      InputStream props = null;
      try
      {
         props = cl.getResourceAsStream(JARCL_PROPS);
         if (props == null)
            return null;
         Properties settings = new Properties();
         settings.load(props);
         return settings.getProperty(PROP_MAIN_CLASS);
      }
      catch (IOException e)
      {
         severe(e);
         return null;
      }
      finally
      {
         close(props);
      }
   }

   private static void severe(String msg)
   {
      LOG.println("SEVERE: " + msg);
   }

   private static void severe(Throwable t)
   {
      LOG.println("SEVERE: " + t.getMessage());
   }

   private static void warning(Throwable t)
   {
      LOG.println("WARNING: " + t.getMessage());
   }

   /**
    * All diagnostics, SEVERE and WARNING lines included, go to standard out rather than standard
    * error.
    */
   private static final PrintStream LOG = System.out;

   private static final String PROP_MAIN_CLASS = "main.class";

   
   static final String JARCL_PROPS = "jarcl.properties";
}
