package oracle.dbtools.injector.impl;

/**
 * Lists the paths between two vertices, given by index.
 */
interface GraphPaths<V, E> {
    Path.Builder<V, E> pathBuilder(int start);

    Iterable<Path<V, E>> paths(int from, int to);

    Iterable<Path<V, E>> paths(int from, int to, EdgeChecker<V, E> edgeChecker);
}
