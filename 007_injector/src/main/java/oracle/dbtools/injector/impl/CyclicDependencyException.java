package oracle.dbtools.injector.impl;

import oracle.dbtools.injector.InjectorLocalizable;

/**
 * The providers of a scope depend on each other in a cycle that no {@code Provider} breaks.
 */
public class CyclicDependencyException extends DependencyInjectionException {

	private CyclicDependencyException(final InjectorLocalizable message) {
		super(message);
	}

	static CyclicDependencyException cycle(final Object cycle) {
		return new CyclicDependencyException(
				message(InjectorMessages.CYCLIC_DEPENDENCY, "Cyclic dependency found: {0}", String.valueOf(cycle)));
	}

	private static final long serialVersionUID = 1L;
}
