/*
 * Answers reflection questions about classes and caches each answer per class in static concurrent
 * maps: a class's static final fields, its constructors carrying a given annotation, and whether a
 * class is external to injection. A class is injectable when it has an @Inject constructor or a
 * public no-argument constructor, and isExternal combines that test with the kind and package of
 * the class. Caches are filled with putIfAbsent, so concurrent first calls may each compute the
 * value and each returns its own result.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

/**
 * Utilities for handling Java reflection.
 */
class __Reflections {
    static Set<Field> constantFields(Class<?> type) {
        Set<Field> cached = CONSTANT_FIELDS.get(type);

        if (cached == null) {
            Set<Field> constantFields = new LinkedHashSet<>();

            try {
                // getDeclaredFields covers fields of any visibility in this class only, not its
                // superclasses.
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();

                    // Only fields both static and final qualify; a final instance field is left
                    // out.
                    if (Modifier.isFinal(mod) && Modifier.isStatic(mod)) {
                        constantFields.add(field);
                    }
                }
            } catch (NoClassDefFoundError e) {
                // declared fields may refer to classes missing from the classpath
                e.printStackTrace();
            }

            // If getDeclaredFields failed, the empty set is cached, so later calls do not retry.
            CONSTANT_FIELDS.putIfAbsent(type, constantFields);
            return constantFields;
        }

        return cached;
    }

    static <T extends Annotation> Constructor<?>[] getConstructorsAnnotatedWith(Class<?> type, Class<T> annotationType) {
        ArrayList<Constructor<?>> constructors = new ArrayList<>();
        // Only this class's own constructors, of any visibility, are searched.
        Constructor<?>[] current = type.getDeclaredConstructors();

        addElementsAnnotatedWith(current, constructors, annotationType);
        return constructors.toArray(new Constructor[constructors.size()]);
    }

    /**
     * Types are considered external if they are interfaces, primitives or abstract, if their name
     * starts with "java.", or if they aren't injectable.
     *
     * @param type the type
     * @return {@code true} if this type is considered an "external" type, {@code false} otherwise
     */
    static boolean isExternal(Class<?> type) {
        Boolean isExternal = EXTERNAL_TYPES.get(type);

        if (isExternal == null) {
            // For example java.lang.String is external by its name, and an abstract class is
            // external even with an @Inject constructor.
            boolean result = type.isInterface()|| type.isPrimitive() || Modifier.isAbstract(type.getModifiers())
                || type.getName().startsWith("java.") || !isInjectable(type);

            EXTERNAL_TYPES.putIfAbsent(type, result);
            return result;
        }

        return isExternal;
    }

    private static < T extends AnnotatedElement, A extends Annotation> void addElementsAnnotatedWith(T[] elements, Collection<T> matches,
        Class<A> annotationType) {
        for (final T element : elements) {
            // getAnnotation returns null when the element lacks the annotation.
            if (element.getAnnotation(annotationType) != null) {
                matches.add(element);
            }
        }
    }

    private static boolean isInjectable(Class<?> type) {
        final Boolean cached = INJECTABLE_TYPES.get(type);

        if (cached == null) {
            boolean injectable = false;
            final Constructor<?>[] annotatedCtor = getConstructorsAnnotatedWith(type, Inject.class);

            if (annotatedCtor.length > 0) {
                injectable = true;
            } else {
                // See if there's a public no-arg constructor
                try {
                    // getConstructor finds only a public constructor, so a class whose sole
                    // no-argument constructor is private stays non-injectable.
                    type.getConstructor();
                    injectable = true;
                } catch (NoSuchMethodException | SecurityException e) {
                    // nothing to do
                }
            }

            INJECTABLE_TYPES.putIfAbsent(type, injectable);
            return injectable;
        }

        return cached;
    }

    private static final ConcurrentMap<Class<?>, Set<Field>> CONSTANT_FIELDS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, Boolean> INJECTABLE_TYPES = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Class<?>, Boolean> EXTERNAL_TYPES = new ConcurrentHashMap<>();
}
