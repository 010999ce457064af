package oracle.dbtools.injector.impl;

/**
 * Directed edge holding a value and leading to a destination vertex.
 */
interface Edge<V, E> {
    E value();

    Vertex<V, E> destination();
}
