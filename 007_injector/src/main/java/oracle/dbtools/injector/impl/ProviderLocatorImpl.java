/*
 * Hands out a new DeferredProvider for each request, bound to the requested type and constraints
 * and to the locator given at construction, which InjectorImpl supplies as itself.
 */
package oracle.dbtools.injector.impl;

import javax.inject.Provider;

import oracle.dbtools.injector.InjectionConstraint;

final class ProviderLocatorImpl implements ProviderLocator {

	ProviderLocatorImpl(final ServiceLocator locator) {
		this.locator = locator;
	}

	@Override
	public <T> Provider<T> provider(final Class<T> type, final InjectionConstraint constraints) {
		return new DeferredProvider<T>(locator, type, constraints);
	}

	private final ServiceLocator locator;

}
