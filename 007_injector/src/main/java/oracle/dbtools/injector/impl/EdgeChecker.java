package oracle.dbtools.injector.impl;

/**
 * Decides whether a traversal follows an edge.
 */
interface EdgeChecker<V, E> {
    boolean follow(V origin, E edge, V destination);
}
