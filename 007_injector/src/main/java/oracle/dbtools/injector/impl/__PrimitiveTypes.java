package oracle.dbtools.injector.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps primitive types to their wrapper types and back.
 */
class __PrimitiveTypes {
    /**
     * @return the wrapper type of a primitive, e.g. Integer for int, or null for other types
     */
    static Class<?> box(Class<?> primitive) {
        return BOXED.get(primitive);
    }

    /**
     * @return the primitive of a wrapper type, e.g. int for Integer, or null for other types
     */
    static Class<?> unbox(Class<?> boxed) {
        return UNBOXED.get(boxed);
    }

    static boolean isBoxedType(Class<?> type) {
        return UNBOXED.containsKey(type);
    }

    private static void put(Class<?> primitive, Class<?> boxed) {
        BOXED.put(primitive, boxed);
        UNBOXED.put(boxed, primitive);
    }

    private static final Map<Class<?>, Class<?>> BOXED = new HashMap<>();
    private static final Map<Class<?>, Class<?>> UNBOXED = new HashMap<>();

    static {
        put(boolean.class, Boolean.class);
        put(byte.class, Byte.class);
        put(char.class, Character.class);
        put(short.class, Short.class);
        put(int.class, Integer.class);
        put(long.class, Long.class);
        put(float.class, Float.class);
        put(double.class, Double.class);
        put(void.class, Void.class);
    }
}
