package oracle.dbtools.apex.hooks;

import java.util.ArrayList;
import java.util.List;

/**
 * The extension processor classes named by the setting {@code apex.extensions}.
 */
public final class ProcessorRegistry {

    /**
     * Loads each named class through the thread's context class loader and registers it.
     *
     * @throws IllegalArgumentException when a class cannot be loaded
     */
    public static synchronized void register(String... classNames) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String name : classNames) {
            try {
                PROCESSORS.add(Class.forName(name, true, loader));
            }
            catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalArgumentException("The extension " + name + " cannot be loaded", e);
            }
        }
    }

    private static final List<Class<?>> PROCESSORS = new ArrayList<Class<?>>();

    private ProcessorRegistry() {
    }
}
