package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.Injector;

/**
 * The public way to start building an {@link Injector}.
 */
public final class Injectors {

	private Injectors() {
	}

	/**
	 * A builder for a root scope of the given name, logging ignored injection failures.
	 */
	public static Injector.Builder builder(final String scopeName) {
		return InjectorImpl.builder(scopeName);
	}
}
