/*
 * Checks how ConfigDir picks the configuration folder from three inputs: the launcher URL, the
 * system properties and the servlet context's config.dir init parameter. Each case builds a fresh
 * ConfigDir and compares what location returns with the expected File.
 */
package oracle.dbtools.common.config.dir;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigDir must find the folder that the command line binds: {@code <config.dir>/<archive name
 * without extension>}, with {@code config.dir} defaulting to the archive's folder.
 */
public class ConfigDirTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startedFromTheArchiveTheFolderIsNamedAfterIt() throws Exception {
        File archive = new File(folder.newFolder("my dist"), "server.jar");
        // A jar: URL that names an entry inside the archive, so the archive's name without its
        // extension, server, becomes the folder name.
        URL launcher = new URL("jar:" + archive.toURI() + "!/jarcl.properties");
        Properties system = new Properties();

        assertEquals(new File(archive.getParentFile(), "server"), new ConfigDir("/ords", context(null), system).location(launcher));
        system.setProperty("config.dir", "/etc/x");
        assertEquals(new File("/etc/x", "server"), new ConfigDir("/ords", context(null), system).location(launcher));
        // The context's init parameter takes precedence over the config.dir system property set
        // just above.
        assertEquals(new File("/opt/y", "server"), new ConfigDir("/ords", context("/opt/y"), system).location(launcher));
    }

    @Test
    public void otherwiseTheFolderIsNamedAfterTheContextPath() {
        assertEquals(new File("/opt/y", "ords"), new ConfigDir("/ords", context("/opt/y"), new Properties()).location(null));
        // An empty context path, the root context, gives the folder name ROOT.
        assertEquals(new File("/opt/y", "ROOT"), new ConfigDir("", context("/opt/y"), new Properties()).location(null));
    }

    private static ServletContext context(String configDir) {
        // A proxy ServletContext answers getInitParameter("config.dir") with the given value and
        // every other call with null.
        return (ServletContext)Proxy.newProxyInstance(ConfigDirTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
            (proxy, method, args) -> method.getName().equals("getInitParameter") && "config.dir".equals(args[0]) ? configDir : null);
    }
}
