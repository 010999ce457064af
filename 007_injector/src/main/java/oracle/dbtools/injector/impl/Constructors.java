/*
 * Caches three reflective lookups in concurrent maps: the generic parameter types and parameter
 * annotations of a constructor, and the @Inject-annotated constructors of a class. Each getter
 * reads the map, computes the value on a miss, and stores it with putIfAbsent, so later calls
 * return the stored array.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

class Constructors {

    private final ConcurrentMap<Constructor<?>, Type[]> genericParameterTypes;
    private final ConcurrentMap<Class<?>, Constructor<?>[]> injectConstructors;
    private final ConcurrentMap<Constructor<?>, Annotation[][]> parameterAnnotations;

    Constructors() {
        // Each map starts with room for 500 entries; nothing here ever removes an entry.
        this.parameterAnnotations = new ConcurrentHashMap<>(500);
        this.genericParameterTypes = new ConcurrentHashMap<>(500);
        this.injectConstructors = new ConcurrentHashMap<>(500);
    }

    Type[] getGenericParameterTypes(Constructor<?> ctor) {
        Type[] types = genericParameterTypes.get(ctor);
        // On a miss two threads may both compute; putIfAbsent keeps the first stored array, but
        // each caller returns the one it computed itself. Returned arrays are shared with the
        // cache, so callers must not modify them.
        if (types == null) {
            types = ctor.getGenericParameterTypes();
            genericParameterTypes.putIfAbsent(ctor, types);
        }
        return types;
    }

    Constructor<?>[] getInjectConstructors(Class<?> type) {
        Constructor<?>[] ctors = injectConstructors.get(type);
        if (ctors == null) {
            ctors = __Reflections.getConstructorsAnnotatedWith(type, Inject.class);
            injectConstructors.putIfAbsent(type, ctors);
        }
        return ctors;
    }

    Annotation[][] getParameterAnnotations(Constructor<?> ctor) {
        Annotation[][] annotations = parameterAnnotations.get(ctor);
        if (annotations == null) {
            annotations = ctor.getParameterAnnotations();
            parameterAnnotations.putIfAbsent(ctor, annotations);
        }
        return annotations;
    }
}
