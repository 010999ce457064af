package oracle.dbtools.injector.impl;

import javax.inject.Provider;

import oracle.dbtools.injector.InjectionConstraint;

/**
 * Gives the {@link Provider} injected at {@code Provider<T>} sites.
 */
interface ProviderLocator {
	<T> Provider<T> provider(Class<T> type, InjectionConstraint constraints);
}
