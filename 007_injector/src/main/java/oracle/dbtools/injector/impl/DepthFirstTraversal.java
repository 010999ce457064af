package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Depth first walk from one vertex. Each reachable vertex is visited once, before its descendants.
 * Only edges that the renderer's {@link EdgeChecker} follows are walked. An edge leading back to a
 * vertex on the current path is a cycle: it is reported to the visitor and not followed, and the
 * walk stops if the visitor returns true.
 */
class DepthFirstTraversal<V, E> {

    DepthFirstTraversal(List<? extends Vertex<V, E>> vertices, TextRendererImpl<V, E> renderer) {
        this.vertices = vertices;
        this.renderer = renderer;
        this.indexes = new IdentityHashMap<>(vertices.size());
        int i = 0;
        for (Vertex<V, E> vertex : vertices) {
            indexes.put(vertex, i++);
        }
    }

    void accept(Visitor<V, E> visitor, int start) {
        Map<Vertex<V, E>, Boolean> visited = new IdentityHashMap<>();
        List<Vertex<V, E>> path = new ArrayList<>();
        List<Edge<V, E>> edges = new ArrayList<>();
        walk(visitor, vertices.get(start), 0, visited, path, edges);
    }

    /**
     * @return true when the visitor asked to stop
     */
    private boolean walk(Visitor<V, E> visitor, Vertex<V, E> vertex, int depth, Map<Vertex<V, E>, Boolean> visited,
        List<Vertex<V, E>> path, List<Edge<V, E>> edges) {
        visited.put(vertex, Boolean.TRUE);
        visitor.visit(depth, vertex);
        path.add(vertex);
        try {
            EdgeChecker<V, E> checker = renderer == null ? null : renderer.edgeChecker();
            for (Edge<V, E> edge : vertex.edges()) {
                Vertex<V, E> destination = edge.destination();
                if (checker != null && !checker.follow(vertex.value(), edge.value(), destination.value())) {
                    continue;
                }
                int onPath = indexOf(path, destination);
                if (onPath >= 0) {
                    if (visitor.cycle(cycle(path, edges, onPath, edge))) {
                        return true;
                    }
                } else if (!visited.containsKey(destination)) {
                    edges.add(edge);
                    try {
                        if (walk(visitor, destination, depth + 1, visited, path, edges)) {
                            return true;
                        }
                    } finally {
                        edges.remove(edges.size() - 1);
                    }
                }
            }
            return false;
        } finally {
            path.remove(path.size() - 1);
        }
    }

    /**
     * The cycle starts at the vertex the closing edge leads back to.
     */
    private Path<V, E> cycle(List<Vertex<V, E>> path, List<Edge<V, E>> edges, int from, Edge<V, E> closing) {
        Vertex<V, E> start = path.get(from);
        Integer index = indexes.get(start);
        Path.Builder<V, E> cycle = new Path.Builder<>(index == null ? -1 : index, start, renderer);
        for (int i = from; i < edges.size(); ++i) {
            cycle.push(edges.get(i));
        }
        return cycle.push(closing).build();
    }

    private static <V, E> int indexOf(List<Vertex<V, E>> path, Vertex<V, E> vertex) {
        for (int i = 0; i < path.size(); ++i) {
            if (path.get(i) == vertex) {
                return i;
            }
        }
        return -1;
    }

    private final Map<Vertex<V, E>, Integer> indexes;
    private final TextRendererImpl<V, E> renderer;
    private final List<? extends Vertex<V, E>> vertices;
}
