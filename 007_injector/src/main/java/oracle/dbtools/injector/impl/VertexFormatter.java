package oracle.dbtools.injector.impl;

/**
 * Formats a vertex value for the text form of a graph.
 */
interface VertexFormatter<V> {
    String format(V value);
}
