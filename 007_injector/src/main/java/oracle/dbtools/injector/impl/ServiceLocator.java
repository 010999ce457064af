package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectionConstraint;

/**
 * Lookup for instances supplied from outside the dependency graph. Both forms may return null, so
 * callers must handle null as well as an empty result.
 */
public interface ServiceLocator {
    /**
     * Acquires all instances of type under the constraints.
     * 
     * @param type the type of service required
     * @param constraints the constraints to apply to the type of service required
     * @return all instances of type with the given constraints or {@code null}
     */
    <T> Iterable<T> acquireAll(Class<T> type, InjectionConstraint constraints);

    /**
     * Acquires all instances of type under the constraints.
     *
     * @param type the type of service required
     * @param constraints the constraints to apply to the type of service required
     * @param ignoreMissingDependencies whether a provider missing a dependency is skipped rather
     *            than failing the lookup
     * @return all instances of type with the given constraints or {@code null}
     */
    <T> Iterable<T> acquireAll(Class<T> type, InjectionConstraint constraints, boolean ignoreMissingDependencies);

}
