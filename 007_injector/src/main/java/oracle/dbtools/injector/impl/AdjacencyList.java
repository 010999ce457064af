/*
 * A vertex of a directed graph that keeps its value, its outgoing edges and a count of incoming
 * edges. Edges store only the destination's index and resolve it through a VertexLookup on each
 * call to destination(), so vertices can be connected before the target object is reached. The
 * incoming count is kept separately from the edges: add() does not touch the target, and callers
 * record the other end by calling incoming() on it. Equality and hashing use the value and the
 * edges but ignore the incoming count and the lookup.
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A vertex with its outgoing edges. Edges hold the index of their destination and resolve it
 * through a {@link VertexLookup}. Two lists are equal when their values and edges (value and
 * destination index) are equal.
 */
class AdjacencyList<V, E> implements Vertex<V, E> {

    AdjacencyList(V value) {
        this.value = value;
    }

    /**
     * The target index is not checked here; it only has to be valid for the lookup when
     * destination() is called.
     */
    AdjacencyList<V, E> add(E via, int targetIndex, VertexLookup<V, E> lookup) {
        edges.add(new IndexedEdge<>(via, targetIndex, lookup));
        return this;
    }

    /**
     * Records an incoming edge.
     */
    AdjacencyList<V, E> incoming() {
        ++incoming;
        return this;
    }

    @Override
    public boolean isOrphan() {
        // A vertex with a self-loop is not an orphan, since its edge list is non-empty even if
        // incoming() was never called.
        return incoming == 0 && edges.isEmpty();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public Collection<Edge<V, E>> edges() {
        // The view is read-only, but later calls to add() show through it.
        return Collections.unmodifiableList(edges);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdjacencyList<?, ?> other = (AdjacencyList<?, ?>) obj;
        // Two vertices that differ only in their incoming count compare equal.
        return Objects.equals(value, other.value) && edges.equals(other.edges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, edges);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    private static final class IndexedEdge<V, E> implements Edge<V, E> {

        private IndexedEdge(E value, int target, VertexLookup<V, E> lookup) {
            this.value = value;
            this.target = target;
            this.lookup = lookup;
        }

        @Override
        public E value() {
            return value;
        }

        @Override
        public Vertex<V, E> destination() {
            // The vertex is looked up at every call, so it reflects whatever the lookup holds at
            // that index at the time.
            return lookup.vertex(target);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            IndexedEdge<?, ?> other = (IndexedEdge<?, ?>) obj;
            // The lookup is left out, so edges of different graphs with the same value and index
            // are equal.
            return target == other.target && Objects.equals(value, other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, target);
        }

        @Override
        public String toString() {
            // For example, an edge labelled x to index 3 prints as "x -> #3".
            return value + " -> #" + target;
        }

        private final VertexLookup<V, E> lookup;
        private final int target;
        private final E value;
    }

    private final List<Edge<V, E>> edges = new ArrayList<>();
    private int incoming;
    private final V value;
}
