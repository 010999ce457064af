/*
 * Compiles a class at run time and checks that the nested-JAR loader defines it and that a
 * resource present in both nested JARs is read once per JAR through jarcl: URLs. The context
 * loader is switched to the nested loader for the reads and restored after.
 */
package oracle.dbtools.jarcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds an outer archive holding two stored nested JARs, whose entries are deflated, and loads
 * from it as the launcher does.
 */
public class JarClassLoaderTest
{
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();

   @Test
   public void loadsClassesAndEachNestedJarsOwnResources() throws Exception
   {
      try
      {
         // Installs the URL handling before any jarcl: URL is needed below.
         JarClassLoader.setup();
      }
      catch (Error e)
      {
         // The factory can be set once per JVM; another test already set it.
      }
      File src = temp.newFolder("src");
      File java = new File(src, "Hello.java");
      Files.write(java.toPath(), "package p; public class Hello {}".getBytes("UTF-8"));
      // A zero result means the compile succeeded; the class file lands at src/p/Hello.class, read
      // next.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()));
      byte[] hello = Files.readAllBytes(new File(src, "p/Hello.class").toPath());

      File outer = temp.newFile("outer.jar");
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outer));
      try
      {
         // Only a.jar holds p/Hello.class; both hold META-INF/provides.list with different
         // content, so the resource check can tell the JARs apart.
         stored(zip, "lib/a.jar", jar("a.A\n", hello));
         stored(zip, "lib/b.jar", jar("b.B\n", null));
      }
      finally
      {
         zip.close();
      }

      ClassLoader cl = JarClassLoader.classLoader(getClass().getClassLoader(), outer);
      // The class must be defined by the nested loader itself, not by the parent loader passed in.
      assertSame(cl, cl.loadClass("p.Hello").getClassLoader());
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(cl);
      try
      {
         List<String> lists = new ArrayList<String>();
         for (URL url : Collections.list(cl.getResources("META-INF/provides.list")))
         {
            // Matches with other protocols are skipped, so only nested entries are compared.
            if ("jarcl".equals(url.getProtocol()))
               lists.add(read(url));
         }
         // Expected in the order the JARs were written: a.jar, then b.jar.
         assertEquals(Arrays.asList("a.A\n", "b.B\n"), lists);
      }
      finally
      {
         thread.setContextClassLoader(previous);
      }
   }

   private static byte[] jar(String providesList, byte[] hello) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      JarOutputStream jar = new JarOutputStream(bytes);
      // Entries keep the default deflated method, so reading them exercises inflation.
      jar.putNextEntry(new ZipEntry("META-INF/provides.list"));
      jar.write(providesList.getBytes("UTF-8"));
      if (hello != null)
      {
         jar.putNextEntry(new ZipEntry("p/Hello.class"));
         jar.write(hello);
      }
      jar.close();
      return bytes.toByteArray();
   }

   private static void stored(ZipOutputStream zip, String name, byte[] content) throws IOException
   {
      ZipEntry entry = new ZipEntry(name);
      // A stored entry needs its size and CRC set before putNextEntry, or ZipOutputStream rejects
      // it; the index reads nested JARs by offset only when they are stored.
      entry.setMethod(ZipEntry.STORED);
      entry.setSize(content.length);
      CRC32 crc = new CRC32();
      crc.update(content);
      entry.setCrc(crc.getValue());
      zip.putNextEntry(entry);
      zip.write(content);
      zip.closeEntry();
   }

   private static String read(URL url) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream input = url.openStream();
      try
      {
         JarClassLoader.drain(input, bytes);
      }
      finally
      {
         input.close();
      }
      return new String(bytes.toByteArray(), "UTF-8");
   }
}
