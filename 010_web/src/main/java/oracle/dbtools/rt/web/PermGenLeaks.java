/*
 * Holds class-loader leak counter-measures, as its log messages name them, for a web application.
 * setup forces some JDK classes to load and initialize while the thread's context class loader is
 * temporarily the root loader. teardown deregisters JDBC drivers and then MBeans tied to the web
 * application's loader. Both entry points are synchronized on the class. Each measure catches
 * Throwable and logs it at fine level, so one failing step does not stop the rest.
 */
package oracle.dbtools.rt.web;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.common.util.Log;

class PermGenLeaks {
    
    static synchronized void setup() {
        contextClassLoaderOffenders();
    }
    
    static synchronized void teardown() {
        deregisterJDBCDrivers();
        deregisterMBeans();
    }
    
    private static void contextClassLoaderOffenders() {
        // Saved so the finally block can restore the caller's context loader whatever the steps
        // below do.
        final ClassLoader active = Thread.currentThread().getContextClassLoader();
        try {
            final ClassLoader root = rootClassLoader();
            Thread.currentThread().setContextClassLoader(root);
            sunAwtAppContext(root);
            documentBuilderFactory(root);
            jaasConfiguration(root);
        }
        finally {
            // Leave the context class-loader as we found it
            Thread.currentThread().setContextClassLoader(active);
        }
    }
    
    private static void deregisterJDBCDrivers() {
        final Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            final Driver driver = drivers.nextElement();
            // Only drivers whose class loader is the current thread's context loader are removed,
            // so the result depends on which thread calls teardown. A driver loaded by a parent or
            // child of that loader stays registered.
            if (isLoadedByWebApp(driver)) {
                try {
                    DriverManager.deregisterDriver(driver);
                }
                catch (Throwable t) {
                    // A failure is logged and the loop moves on to the next driver.
                    LOG.fine(t);
                }
            }
        }
    }
    
    private static void deregisterMBeans() {
        final ClassLoader webAppClassLoader = webAppClassLoader();
        try {
            final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // The pattern "*:*" matches every registered name, so every MBean is checked.
            final Set<ObjectName> allMBeanNames = mBeanServer.queryNames(new ObjectName("*:*"), null);
            for (final ObjectName objectName : allMBeanNames) {
                try {
                    final ClassLoader mBeanClassLoader = mBeanServer.getClassLoaderFor(objectName);
                    // Unlike the driver check, this uses the loader of this class and also matches
                    // descendants. For a chain child, then web app, then system, an MBean from
                    // child is removed because the walk reaches the web app loader on its second
                    // step.
                    if (withinClassLoader(webAppClassLoader, mBeanClassLoader))
                        mBeanServer.unregisterMBean(objectName);
                }
                catch (Throwable t) {
                    LOG.fine(t);
                }
            }
        }
        catch (Throwable t) {
            // Catches failures outside the per-MBean loop, such as building the ObjectName or
            // querying the server.
            LOG.fine(t);
        }
    }
    
    private static void documentBuilderFactory(ClassLoader root) {
        try {
            // The builder is discarded; the call exists only to trigger factory lookup and
            // initialization while the root loader is the context loader.
            DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
        catch (Throwable t) {
            LOG.fine("Failed to apply the " + DocumentBuilderFactory.class.getName() + " PermGen leak counter-measure");
            LOG.fine(t);
        }
    }
    
    // Return true if the instance is of a type which was loaded by the web app class-loader
    private static boolean isLoadedByWebApp(Object instance) {
        return instance != null && instance.getClass().getClassLoader() == Thread.currentThread().getContextClassLoader();
    }
    
    private static void jaasConfiguration(ClassLoader root) {
        try {
            // Passing true makes the class's static initializers run now, through the root loader.
            Class.forName("javax.security.auth.login.Configuration",
                true, root);
        }
        catch (Throwable t) {
            LOG.fine("Failed to apply the " + "javax.security.auth.login.Configuration" + " PermGen leak counter-measure");
            LOG.fine(t);
        }
    }
    
    // Use getParent() to find the root class loader
    private static ClassLoader rootClassLoader() {
        ClassLoader root = Thread.currentThread().getContextClassLoader();
        // Climbs until a loader reports no parent; that topmost loader is returned.
        while (root.getParent() != null)
            root = root.getParent();
        return root;
    }
    
    private static void sunAwtAppContext(ClassLoader root) {
        try {
            // Loads and initializes the class through the root loader, then calls its static
            // getAppContext both reflectively and directly.
            final Class<?> clazz = Class.forName("sun.awt.AppContext", true, root);
            final Method method = clazz.getDeclaredMethod("getAppContext");
            method.invoke(null);
            sun.awt.AppContext.getAppContext();
        }
        catch (Throwable t) {
            LOG.fine("Failed to apply the " + "sun.awt.AppContext" + " PermGen leak counter-measure");
            LOG.fine(t);
        }
    }
    
    private static ClassLoader webAppClassLoader() {
        return PermGenLeaks.class.getClassLoader();
    }
    
    private static boolean withinClassLoader(ClassLoader scope, ClassLoader classLoader) {
        // A null classLoader, as reported for bootstrap-loaded classes, ends the walk at once and
        // yields false.
        for (ClassLoader cl = classLoader; cl != null; cl = cl.getParent())
            if (cl == scope)
                return true;
        return false;
    }
    
    private static final Log LOG = Log.get(PermGenLeaks.class);
    
}
