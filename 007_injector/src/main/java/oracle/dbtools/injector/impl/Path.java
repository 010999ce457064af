package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A walk through a graph: a start vertex and the edges followed from it.
 */
class Path<V, E> {

    private Path(int startIndex, Vertex<V, E> start, List<Edge<V, E>> edges, TextRendererImpl<V, E> renderer) {
        this.startIndex = startIndex;
        this.start = start;
        this.edges = edges;
        this.renderer = renderer;
    }

    /**
     * True when the path returns to its start and the checker follows every one of its edges.
     */
    boolean hasDirectCycle(EdgeChecker<V, E> edgeChecker) {
        if (edges.isEmpty()) {
            return false;
        }
        Vertex<V, E> origin = start;
        for (Edge<V, E> edge : edges) {
            Vertex<V, E> destination = edge.destination();
            if (edgeChecker != null && !edgeChecker.follow(origin.value(), edge.value(), destination.value())) {
                return false;
            }
            origin = destination;
        }
        return Objects.equals(origin.value(), start.value());
    }

    int startIndex() {
        return startIndex;
    }

    Vertex<V, E> start() {
        return start;
    }

    List<Edge<V, E>> edges() {
        return edges;
    }

    /**
     * The vertices in order, e.g. "A -> B -> A".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(renderer.format(start.value()));
        for (Edge<V, E> edge : edges) {
            b.append(" -> ").append(renderer.format(edge.destination().value()));
        }
        return b.toString();
    }

    private final List<Edge<V, E>> edges;
    private final TextRendererImpl<V, E> renderer;
    private final Vertex<V, E> start;
    private final int startIndex;

    /**
     * A path grown and shrunk while walking; {@link #build()} takes a snapshot.
     */
    static class Builder<V, E> {

        Builder(int startIndex, Vertex<V, E> start, TextRendererImpl<V, E> renderer) {
            this.startIndex = startIndex;
            this.start = start;
            this.renderer = renderer;
        }

        /**
         * @return true if the value is the start or the destination of an edge on the path
         */
        boolean contains(V value) {
            if (Objects.equals(start.value(), value)) {
                return true;
            }
            for (Edge<V, E> edge : edges) {
                if (Objects.equals(edge.destination().value(), value)) {
                    return true;
                }
            }
            return false;
        }

        Builder<V, E> push(Edge<V, E> edge) {
            edges.add(edge);
            return this;
        }

        Builder<V, E> pop() {
            edges.remove(edges.size() - 1);
            return this;
        }

        Path<V, E> build() {
            return new Path<>(startIndex, start, Collections.unmodifiableList(new ArrayList<>(edges)), renderer);
        }

        private final List<Edge<V, E>> edges = new ArrayList<>();
        private final TextRendererImpl<V, E> renderer;
        private final Vertex<V, E> start;
        private final int startIndex;
    }
}
