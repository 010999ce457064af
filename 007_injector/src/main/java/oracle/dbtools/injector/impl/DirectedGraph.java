/*
 * Directed graph with values on vertices and edges, assembled through Builder, which gives each
 * distinct value an index in first-seen order, keeps one adjacency list per index and tracks
 * roots, the indices with no incoming edge. build() runs a depth-first cycle check when the policy
 * is REPORT, then hands the lists and a renderer holding the formatters and edge checker to the
 * graph. The graph maps values back to indices, runs visitors from a start index, lists every
 * simple path between two vertices, and can be turned back into a Builder via modify().
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

class DirectedGraph<V, E> implements VertexLookup<V, E>, GraphPaths<V, E> {
	
	/**
	 * Specifies how cycles are handled. The default is {@link #IGNORE}.
	 *
	 */
	public enum CyclePolicy {
		/**
		 * No attempt is made to discover cycles during graph construction. 
		 */
		IGNORE,
		/**
		 * When the {@link Builder graph builder} is built, any cycles discovered
		 * in the graph will trigger a {@link DirectedGraphCycleException}.
		 */
		REPORT
	}

	public static class Builder<V, E> implements VertexLookup<V, E> {

		/**
		 * Both endpoints are registered first, so connect(A, B, x) on an empty builder gives A
		 * index 0 and B index 1, and roots goes from {0, 1} to {0}.
		 */
		public Builder<V, E> connect(V from, V to, E using) {
			int f = index(from);
			int t = index(to);
			add(f, t, using);
			return this;			
		}
		
		public DirectedGraph<V, E> build() throws DirectedGraphCycleException {
			// The renderer captures the checker and formatters as set at this moment and is shared
			// by the cycle check and the built graph.
			TextRendererImpl<V, E> textRenderer = new TextRendererImpl<V, E>(edgeChecker, edgeFormatter, vertexFormatter);
			// The vertex count guard matters because an empty graph has no roots, and
			// checkForCycles would then start a walk at vertex 0, which does not exist.
			if (CyclePolicy.REPORT.equals(cyclePolicy) && vertexCount > 0) {
				checkForCycles(adjacents, roots, edgeChecker, textRenderer);
			}
			return new DirectedGraph<V, E>(adjacents, textRenderer);
		}

		public Builder<V, E> cyclePolicy(CyclePolicy cyclePolicy) {
			this.cyclePolicy = cyclePolicy;
			return this;
		}

		public Builder<V, E> edgeChecker(EdgeChecker<V, E> edgeChecker) {
			this.edgeChecker = edgeChecker;
			return this;
		}

		public Builder<V, E> edgeFormatter(EdgeFormatter<V, E> edgeFormatter) {
			this.edgeFormatter = edgeFormatter;
			return this;
		}


		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			return new TextRendererImpl<V, E>(edgeChecker, edgeFormatter, vertexFormatter)
						.using(text)
						.render(adjacents)
						.done()
						.toString();
		}
		
		@Override
		public Vertex<V, E> vertex(int index) {
			return adjacents.get(index);
		}
		
		/**
		 * Registers a value without edges so isolated vertices still become part of the graph.
		 */
		public Builder<V, E> vertex(V value) {
			index(value);
			return this;
		}
		
		public Builder<V, E> vertexFormatter(VertexFormatter<V> vertexFormatter) {
			this.vertexFormatter = vertexFormatter;
			return this;
		}
		
		Builder() {
		}
		
		private void add(int f, int t, E via) {
			AdjacencyList<V, E> from = adjacents.get(f);
			from.add(via, t, this);
			AdjacencyList<V, E> to = adjacents.get(t);
			to.incoming();
			roots.remove(t); // t has an incoming edge, so it is no longer a root.
		}
		
		
		private void checkForCycles(
			final List<? extends Vertex<V, E>> vertices, 
			final Set<Integer> roots,
			final EdgeChecker<V, E> edgeChecker,
			final TextRendererImpl<V, E> textRenderer) {
			
			// One reporter and its visited set are shared by all walks below, so the final loop
			// only starts walks where no earlier walk reached.
			final Collection<Path<?, ?>> cycles = new ArrayList<>(vertices.size());
			final CycleReporter<V, E> reporter = new CycleReporter<>(cycles, edgeChecker);
			final DepthFirstTraversal<V, E> traverser = new DepthFirstTraversal<>(vertices, textRenderer)
				;
			// When every vertex has an incoming edge there is no root, so the traversal starts
			// from vertex 0.
			if (roots.isEmpty()) {
				traverser.accept(reporter, 0);
			} else {
				for (int root : roots) {
					traverser.accept(reporter, root);
				}
			}
			// A part of the graph that no walk reached has no root either (a cycle, for one), so it
			// is walked from its first vertex not yet visited.
			for (int i = 0; i < vertices.size(); ++i) {
				if (!reporter.visited.contains(vertices.get(i).value())) {
					traverser.accept(reporter, i);
				}
			}
			if (!cycles.isEmpty()) {
				// All cycles found across every walk are reported together in one exception.
				throw new DirectedGraphCycleException(cycles);
			}
		}

		/**
		 * A new value takes index vertexCount and is appended to adjacents, so list position
		 * always equals index; it counts as a root until an edge points at it.
		 */
		private int index(V vertex) {
			Integer existing = indexes.get(vertex);
			if (existing == null) {
				int index = vertexCount;
				adjacents.add(new AdjacencyList<V, E>(vertex));
				indexes.put(vertex, index);
				roots.add(index);
				this.vertexCount ++;
				return index;
			}
			return existing;
		}
		
		private final List<AdjacencyList<V, E>> adjacents;
		private final Map<V, Integer> indexes;
		private final Set<Integer> roots;
		private CyclePolicy cyclePolicy;
		private EdgeChecker<V, E> edgeChecker;
		private EdgeFormatter<V, E> edgeFormatter;
		private int vertexCount;
		private VertexFormatter<V> vertexFormatter;

		{
			// Defaults: cycles are not checked, every edge is followed, and the TreeSet keeps
			// roots in ascending index order so cycle checks walk roots in that order.
			cyclePolicy = CyclePolicy.IGNORE;
			edgeChecker = new AlwaysFollow<V, E>();
			roots = new TreeSet<>();
			adjacents = new ArrayList<AdjacencyList<V, E>>();
			indexes = new HashMap<V, Integer>();
			vertexCount = 0;
		}
	}
	
	private static final class AlwaysFollow<V, E> implements EdgeChecker<V, E> {
		@Override
		public boolean follow(V origin, E edge, V destination) {
			return true;
		}
	}
	

	/**
	 * Builds the reverse map from vertex value to its position in the list, which index(V) relies
	 * on.
	 */
	DirectedGraph(List<? extends Vertex<V, E>> vertices, TextRendererImpl<V, E> textRenderer) {
		this.vertices = vertices;
		int i = 0;
		this.indices = new HashMap<V, Integer>(vertices.size());
		for (Vertex<V, E> vertex : vertices) {
			indices.put(vertex.value(), i);
			i++;
		}
		this.textRenderer = textRenderer;
	}
	
	public void accept(Visitor<V, E> visitor, int start) throws ArrayIndexOutOfBoundsException {
		Objects.requireNonNull(visitor);
		if (start < 0 || start >= vertices.size()) {
			throw new ArrayIndexOutOfBoundsException(start);
		}
		// A fresh traversal per call means no traversal state is carried from one accept() to the
		// next.
		new DepthFirstTraversal<>(vertices, textRenderer).accept(visitor, start);
	}

	
	/**
	 * Equality and hashCode depend only on the vertex lists; the renderer and index map are not
	 * compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		@SuppressWarnings("unchecked")
		DirectedGraph<V, E> other = (DirectedGraph<V, E>) obj;
		if (vertices == null) {
			if (other.vertices != null) {
				return false;
			}
		} else if (!vertices.equals(other.vertices)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((vertices == null) ? 0 : vertices.hashCode());
		return result;
	}
	
	public int index(V value) {
		Objects.requireNonNull(value);
		Integer index = indices.get(value);
		if (index == null) {
			// A value that is not a vertex fails with its own text as the message; null fails
			// earlier with a NullPointerException.
			throw new IllegalArgumentException(value.toString());
		}
		return index;
	}

	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * Only the formatters are carried over; the new builder starts with the default edge checker
	 * and the IGNORE policy.
	 */
	public Builder<V, E> modify() {
		Builder<V, E> b = new Builder<V, E>()
			.edgeFormatter(textRenderer.edgeFormatter())
			.vertexFormatter(textRenderer.vertexFormatter())
			;
		// Values are re-registered in edge order, so indices may shift: if vertex 0 points at
		// vertex 2, that destination becomes index 1 in the new builder.
		for (Vertex<V, E> vertex : vertices) {
			Collection<Edge<V, E>> edges = vertex.edges();
			if (edges.isEmpty()) {
				b.vertex(vertex.value());
			} else {
				for (Edge<V, E> edge : edges) {
					b.connect(vertex.value(), edge.destination().value(), edge.value());
				}
			}
		}
		return b;
	}

	@Override
	public Path.Builder<V, E> pathBuilder(final int start) {
		Vertex<V, E> vertex = vertex(start);
		return new Path.Builder<>(start, vertex, textRenderer);
	}

	@Override
	public Iterable<Path<V, E>> paths(final int from, final int to) {
		// Uses the edge checker the graph was built with.
		return paths(from, to, textRenderer.edgeChecker());
	}
	

	@Override
	public Iterable<Path<V, E>> paths(final int from, final int to, EdgeChecker<V, E> edgeChecker) {
		List<Path<V, E>> paths = new ArrayList<Path<V, E>>();
		Vertex<V, E> start = vertex(from);
		Vertex<V, E> finish = vertex(to);
		Path.Builder<V, E> currentPath = pathBuilder(from);
		paths(paths, currentPath, start, finish, edgeChecker);
		return paths;
	}
	
	public int size() {
		return vertices.size();
	}
	
	public TextRendererImpl<V, E> textRenderer() {
		return textRenderer;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		return textRenderer
					.using(text)
					.render(vertices)
					.done()
					.toString();
	}

	@Override
	public Vertex<V, E> vertex(int index) {
		return vertices.get(index);
	}
	
	
	public static final <V, E> EdgeChecker<V, E> alwaysFollow() {
		return new AlwaysFollow<V, E>();
	}


	public static <V, E> Builder<V, E> builder() {
		return new Builder<V, E>();
	}
	
	/**
	 * Recursive depth-first search for simple paths: the shared path builder is pushed before
	 * descending and popped afterwards, so each sibling edge starts from the same prefix.
	 */
	private void paths(
		List<Path<V, E>> paths, 
		Path.Builder<V, E> current, 
		Vertex<V, E> start, 
		Vertex<V, E> finish,
		EdgeChecker<V, E> edgeChecker) {
		
		for (Edge<V, E> edge : start.edges()) {
			if (edgeChecker.follow(start.value(), edge.value(), edge.destination().value())) {
				
				Vertex<V, E> target = edge.destination();
				// An edge back to a value already on the path is skipped; the remaining edges of this
				// vertex are still followed.
				if (current.contains(target.value())) {
					continue; // a cycle
				}
				// Reaching the finish records a built copy of the path and does not extend past
				// the finish vertex.
				if (finish.equals(target)) {
					paths.add(current.push(edge).build());
					current.pop();
				} else {
					try {
						current.push(edge);
						paths(paths, current, target, finish, edgeChecker);
					} finally {
						// Popping in finally keeps the path builder balanced even when the
						// recursion throws.
						current.pop();
					}
				}
			}
		}
	}

	
	/**
	 * Collects only cycles that hasDirectCycle confirms under the edge checker, and records every
	 * visited value so unreached parts of the graph can be found afterwards.
	 */
	private static class CycleReporter<V, E> implements Visitor<V, E> {
		
		@Override
		public boolean cycle(Path<V, E> cycle) {
			Path<V, E> verified = checkPath(cycle, edgeChecker);
			if (verified != null) {
				cycles.add(verified);
			}
			return true;
		}
		
		@Override
		public void visit(int index, Vertex<V, E> vertex) {
			visited.add(vertex.value());
		}
		
		private CycleReporter(Collection<Path<?, ?>> cycles, EdgeChecker<V, E> edgeChecker) {
			this.cycles = cycles;
			this.edgeChecker = edgeChecker;
		}
		
		private Path<V, E> checkPath(Path<V, E> cycle, EdgeChecker<V, E> edgeChecker) {
			if (cycle.hasDirectCycle(edgeChecker)) {
				return cycle;
			}
			return null;
		}
		
		private final Collection<Path<?, ?>> cycles;
		private final EdgeChecker<V, E> edgeChecker;
		private final Set<V> visited = new HashSet<>();
	}

	private final Map<V, Integer> indices;
	private final TextRendererImpl<V, E> textRenderer;
	private final List<? extends Vertex<V, E>> vertices;
}
