package oracle.dbtools.injector.impl;

/**
 * Finds a vertex by its index.
 */
interface VertexLookup<V, E> {
    Vertex<V, E> vertex(int index);
}
