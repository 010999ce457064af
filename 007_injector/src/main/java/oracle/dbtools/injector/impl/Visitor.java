package oracle.dbtools.injector.impl;

/**
 * Traversal callback, called per vertex with its depth and on each cycle found, which may stop the
 * walk.
 */
interface Visitor<V, E>  {
    /**
     * Visits a vertex at the given depth in a graph traversal.
     * 
     * @param depth the vertex depth
     * @param vertex the vertex
     */
    void visit(int depth, Vertex<V, E> vertex);

    /**
     * Reacts to the discovery of a cycle represented by the given path.
     * @return {@code true} to stop the graph traversal, {@code false} to continue
     */
    boolean cycle(Path<V, E> path);
}
