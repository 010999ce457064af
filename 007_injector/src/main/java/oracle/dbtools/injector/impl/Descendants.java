/*
 * Walks a dependency graph depth-first from one type and records, for each visited vertex that has
 * outgoing edges, a TypeDependencies pairing each edge's dependency with its provider class. The
 * constructor runs the whole walk, so arcs() only reads the collected results.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

class Descendants
implements Visitor<Class<?>, Dependency>  {

		@Override
		public void visit(int index, Vertex<Class<?>, Dependency> vertex) {
			// A vertex without edges contributes no entry, so leaf types never appear in arcs().
			if (vertex.edges().isEmpty()) return;
			TypeDependencies.Builder deps = TypeDependencies.builder(vertex.value());
			for (Edge<Class<?>, Dependency> edge : vertex.edges()) {
				Class<?> provider = edge.destination().value();
				// Providers judged external are recorded as null, keeping the dependency while
				// dropping its provider type.
				if (isExternal(provider)) {
					provider = null;
				}
				deps.add(edge.value(), provider);
			}
			descendants.push(deps.build());
		}

		private boolean isExternal(Class<?> type) {
			return __Reflections.isExternal(type);
		}
		
		@Override
		public boolean cycle(Path<Class<?>, Dependency> cycle) {
			return false;
		}

		
		Descendants(DirectedGraph<Class<?>, Dependency> graph, Class<?> type) {
			int index = graph.index(type);
			graph.accept(this, index);
		}
		
		public Collection<TypeDependencies> arcs() {
			List<TypeDependencies> values = new ArrayList<>(descendants.size());
			// push() adds at the head, so iterating tail to head returns the entries in the order
			// they were visited.
			Iterator<TypeDependencies> iter = descendants.descendingIterator();
			while (iter.hasNext()) {
				TypeDependencies descendant = iter.next();
				values.add(descendant);
			}
			return values;
		}
		
		private final Deque<TypeDependencies> descendants = new ArrayDeque<>();
	}
