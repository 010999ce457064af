package oracle.dbtools.injector.impl;

import javax.inject.Provider;

import oracle.dbtools.injector.InjectionConstraint;

/**
 * A provider that looks up its instance from a {@link ServiceLocator} only
 * when {@link #get()} is called.
 * 
 * @param <T>
 *            the provided type
 */
final class DeferredProvider<T> implements Provider<T> {

    private final InjectionConstraint constraints;
    private final ServiceLocator locator;
    private final Class<T> type;

    /**
     * New deferred provider
     */
    DeferredProvider(ServiceLocator locator, Class<T> type, InjectionConstraint constraints) {
        this.locator = locator;
        this.type = type;
        this.constraints = constraints;
    }

    @Override
    public T get() {
        // The lookup repeats on every get(), so each call sees the locator's current bindings;
        // only the first match is used.
        final T instance = __Iterables.first(
                locator.acquireAll(type, constraints));
        // A null result is reported as MissingDependencyException rather than handed to the
        // caller.
        if (instance == null) {
            throw MissingDependencyException.noProvider(type);
        }
        return instance;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeferredProvider [type=");
        builder.append(type);
        builder.append(", constraints=");
        builder.append(constraints);
        builder.append("]");
        return builder.toString();
    }
}
