package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dependency arcs of one type, one per distinct {@link Dependency}, in the order first seen.
 */
class TypeDependencies {

	private TypeDependencies(final Class<?> type, final List<DependencyArc> arcs) {
		this.type = type;
		this.arcs = arcs;
	}

	Class<?> type() {
		return type;
	}

	Iterable<DependencyArc> arcs() {
		return arcs;
	}

	@Override
	public String toString() {
		return type.getName() + ": " + arcs;
	}

	static TypeDependencies.Builder builder(final Class<?> type) {
		return new TypeDependencies.Builder(type);
	}

	private final List<DependencyArc> arcs;
	private final Class<?> type;

	static class Builder {

		private Builder(final Class<?> type) {
			this.type = type;
		}

		/**
		 * The first sighting of a dependency makes its arc; later ones add their provider to it.
		 * A null provider adds nothing.
		 */
		Builder add(final Dependency dependency, final Class<?> provider) {
			final DependencyArc arc = arcs.get(dependency);
			if (arc == null) {
				arcs.put(dependency, new DependencyArc(dependency, provider));
			} else if (provider != null) {
				arc.add(provider);
			}
			return this;
		}

		TypeDependencies build() {
			return new TypeDependencies(type, Collections.unmodifiableList(new ArrayList<>(arcs.values())));
		}

		private final Map<Dependency, DependencyArc> arcs = new LinkedHashMap<>();
		private final Class<?> type;
	}
}
