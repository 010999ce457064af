/*
 * Holds one instance per singleton class for a named scope, creating each lazily through a factory
 * and caching it in a concurrent map. A class counts as a singleton when one of its directly
 * declared annotations is in singletonAnnotations; if one is also in rootScopeOnly and the scope
 * has a parent, the request passes to the parent so the instance is cached further up the chain.
 * Scopes chain through parent and are made with Builder: extend starts a child of this scope and
 * modify copies this scope's settings under the same parent.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.dbtools.injector.Factory;

/**
 * Manages the life cycle of singleton instances.
 */
class Singletons {
    final Set<Class<? extends Annotation>> rootScopeOnly;
    final Set<Class<? extends Annotation>> singletonAnnotations;
    /**
     * get returns null when it finds this object in place of an instance.
     */
    private static final Object FAILED_ACTIVATION = "__FA__"; // sentinel value marking a failed activation
    private final transient Factory factory;
    private final transient Singletons parent;
    private final String scopeName; // the name of this scope
    /**
     * Keyed by the requested class; a value is never null, as ConcurrentHashMap holds no null
     * values.
     */
    private final ConcurrentMap<Class<?>, Object> singletons;

    Singletons(String scopeName, final Singletons parent, final Factory factory, final Iterable<Class<? extends Annotation>> singletonAnnotations,
        final Iterable<Class<? extends Annotation>> rootScopeOnly) {
        Objects.requireNonNull(scopeName);
        Objects.requireNonNull(factory);

        // Only the direct parent is compared, so a grandparent may share the name.
        if (parent != null && scopeName.equals(parent.scopeName())) {
            throw new IllegalArgumentException("A scope cannot have the same name as it's parent scope: " + scopeName);
        }

        this.scopeName = scopeName;
        this.parent = parent;
        this.factory = factory;
        singletons = new ConcurrentHashMap<>();
        // Copies the iterables into identity sets, so later changes to a builder's lists do not
        // reach this instance.
        this.singletonAnnotations = identityHashSet(singletonAnnotations);
        this.rootScopeOnly = identityHashSet(rootScopeOnly);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(scopeName + " singletons:\n");

        for (Map.Entry<Class<?>, Object> singleton : singletons.entrySet()) {
            builder.append(singleton.getKey().getName());
            builder.append(": ");
            builder.append(singleton.getValue().getClass().getName());
            builder.append(" #");
            // The identity hash tells apart instances of the same class held by different scopes.
            builder.append(System.identityHashCode(singleton.getValue()));
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Creates a builder for a child scope of the instance.
     * 
     * @return a new builder initialized from the instance, with the instance as parent
     */
    Builder extend() {
        // The builder keeps this scope's name, so a different name must be set before build or the
        // constructor rejects it as equal to the parent's.
        return dupe().parent(this);
    }

    Object get(Class<?> type) {
        if (!isSingleton(type)) {
            // Callers are expected to test isSingleton first.
            throw new IllegalArgumentException();
        }

        Object instance = singletons.get(type);

        if (instance == null) {
            // A root scope, or a type not bound to the root scope, is created here; otherwise the
            // parent resolves it, recursively. For example a root-only type asked of a grandchild
            // goes to the child and then the root, and is cached only in the root, so each later
            // call walks up again.
            final boolean useThisScope = parent == null || !rootScopeService(type);

            if (useThisScope) {
                // Instances are created in this scope unless the type is bound to the root scope,
                // in which case the request cascades to the parent.
                instance = factory.newInstance(type);

                // A null instance could not be cached, so it is rejected.
                if (instance == null) {
                    throw new IllegalStateException(type.toString());
                }

                // A caller that lost the race to cache its instance returns the cached one.
                final Object cached = singletons.putIfAbsent(type, instance);
                if (cached != null) {
                    instance = cached;
                }
            } else {
                instance = parent.get(type);
            }
        }

        if (FAILED_ACTIVATION == instance) {
            instance = null;
        }

        return instance;
    }

    boolean isSingleton(final Class<?> type) {
        // Only directly declared annotations count; getDeclaredAnnotations leaves out annotations
        // inherited from a superclass.
        final Annotation[] annotations = type.getDeclaredAnnotations();

        for (Annotation annotation : annotations) {
            if (singletonAnnotations.contains(annotation.annotationType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a builder initialized to modify a clone of the instance.
     * 
     * @return a new builder initialized to modify a clone of the instance
     */
    Builder modify() {
        // Keeps both the name and the parent, so the built scope sits beside this one with the
        // same settings.
        return dupe().parent(parent);
    }

    /**
     * @return the name of the scope managed by this instance
     */
    String scopeName() {
        return scopeName;
    }

    private Builder dupe() {
        return new Builder(scopeName).factory(factory).singletonAnnotations(singletonAnnotations).rootScopeSingletons(rootScopeOnly);
    }

    private final boolean isRootSingletonAnnotation(Class<? extends Annotation> annotation) {
        return rootScopeOnly.contains(annotation);
    }

    private boolean rootScopeService(final Class<?> type) {
        final Annotation[] annotations = type.getDeclaredAnnotations();

        for (final Annotation annotation : annotations) {
            if (isRootSingletonAnnotation(annotation.annotationType())) {
                return true;
            }
        }

        return false;
    }

    static Builder builder(final String name) {
        return new Builder(name);
    }

    private static Set<Class<? extends Annotation>> identityHashSet(final Iterable<Class<? extends Annotation>> annotations) {
        // Backed by IdentityHashMap, so membership is by reference, which suits Class objects.
        final Map<Class<? extends Annotation>, Boolean> map = new IdentityHashMap<>();
        final Set<Class<? extends Annotation>> items = Collections.newSetFromMap(map);

        for (final Class<? extends Annotation> annotation : annotations) {
            items.add(annotation);
        }

        return items;
    }

    /**
     * Collects scope settings; a factory must be set before build, since the constructor rejects a
     * null factory.
     */
    static class Builder {
        private Factory factory;

        private String name;

        private Singletons parent;

        Builder(final String name) {
            Objects.requireNonNull(name);

            this.name = name;
        }

        Singletons build() {
            // Duplicates in the lists collapse when the constructor copies them into identity
            // sets.
            return new Singletons(name, parent, factory, singletonAnnotations, rootScopeSingletons);
        }

        Builder factory(final Factory factory) {
            Objects.requireNonNull(factory);

            this.factory = factory;
            return this;
        }

        Builder name(final String name) {
            this.name = name;
            return this;
        }

        Builder parent(final Singletons parent) {
            this.parent = parent;
            return this;
        }

        Builder rootScopeSingletons(final Collection<Class<? extends Annotation>> rootScopeSingletons) {
            this.rootScopeSingletons.addAll(rootScopeSingletons);
            return this;
        }

        Builder singletonAnnotation(final Class<? extends Annotation> singletonAnnotation, boolean rootScopeOnly) {
            singletonAnnotations.add(singletonAnnotation);

            if (rootScopeOnly) {
                // A root-only annotation is added to both lists, since it must also be recognised
                // as a singleton annotation.
                rootScopeSingletons.add(singletonAnnotation);
            }

            return this;
        }

        Builder singletonAnnotations(final Collection<Class<? extends Annotation>> singletonAnnotations) {
            this.singletonAnnotations.addAll(singletonAnnotations);
            return this;
        }

        private final List<Class<? extends Annotation>> rootScopeSingletons = new ArrayList<>();
        private final List<Class<? extends Annotation>> singletonAnnotations = new ArrayList<>();
    }
}
