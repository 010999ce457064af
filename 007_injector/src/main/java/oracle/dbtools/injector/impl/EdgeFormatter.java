package oracle.dbtools.injector.impl;

/**
 * Formats an edge for the text form of a graph.
 */
interface EdgeFormatter<V, E> {
    String format(V origin, E edge, V destination);
}
