/*
 * Filters a dependency graph's providers of a type by matching the constraints against each
 * class's declared annotations, and returns them sorted by the graph's priority comparator.
 */
package oracle.dbtools.injector.impl;

import java.lang.annotation.Annotation;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.injector.InjectionConstraint;

/**
 * Selects the providers of a service from a dependency graph.
 */
class ServiceChooser {

	ServiceChooser(final DependencyGraph providers) {
		this.providers = providers;
	}

	/**
	 * returns all matches in priority order
	 * 
	 */
	Iterable<Class<?>> choose(final Class<?> type, final InjectionConstraint constraints) {
		// The TreeSet orders by the comparator, so two providers it ranks as equal collapse to the
		// first one added.
		final Set<Class<?>> matches = new TreeSet<Class<?>>(providers.priorityComparator);
		for (final Class<?> provider : providers.providers(type)) {
			final Annotation[] annotations = provider.getDeclaredAnnotations();
			if (InjectionConstraintImpl.matches(constraints, annotations)) {
				matches.add(provider);
			}
		}
		return matches;
	}

	private final DependencyGraph providers;

}
