package oracle.dbtools.injector;

import java.io.Closeable;
import java.lang.annotation.Annotation;
import java.util.Comparator;
import java.util.Map;

import oracle.dbtools.injector.impl.ServiceLocator;

/**
 * A registry for {@link Injector.Builder#add(Class) registered} injection
 * bindings from {@link Class bindable classes} to their associated
 * {@link Provider} instances
 */
public interface Injector extends ServiceLocator, Dependencies, Factory, Closeable {
    <T> T acquire(Class<T> type);
    <T> T acquire(Class<T> type, InjectionConstraint constraints);
    String name();
    Builder extend();
    Builder modify();
    /**
     * Provides a mechanism for {@link Injector.Builder#build() building}
     * {@link Injector injector} instances.
     *
     */
    interface Builder {
        /**
         * Every method here except build() and parent() returns a Builder, so calls can be
         * chained.
         */
        Builder priorityComparator(Comparator<Class<?>> cmp);
        Builder injectionClassifier(InjectionClassifier classifier);
        Builder add(Class<?> type);
        /**
         * Binds the type to the given instance under the given constraints, not only to the type
         * itself.
         */
        Builder add(Class<?> type, Object instance, InjectionConstraint constraints);
        Builder add(Iterable<Class<?>> types);
        /**
         * Ends the chain and yields the injector from everything set on this builder.
         */
        Injector build();
        Builder ignore(Class<?> type);
        Builder injectionFailures(InjectionFailures ignored);
        Builder name(String name);
        Builder named(Map<String, Object> objects);
        Builder onClose(Runnable onClose);
        /**
         * Reads back the parent; parent(Injector) below sets it.
         */
        Injector parent();
        /**
         * Sets the parent injector of this builder.
         *
         * @return this builder
         */
        Builder parent(Injector parent);
        Builder providerDescriptorFactory(ProviderDescriptorFactory factory);
        Builder remove(Class<?> type);
        Builder set(Class<?> type, ConstrainedProvider<?> provider);
        Builder set(Class<?> type, Object instance, InjectionConstraint constraints);
        Builder singletonAnnotation(Class<? extends Annotation> singletonAnn, boolean rootScopeOnly);
    }
}
