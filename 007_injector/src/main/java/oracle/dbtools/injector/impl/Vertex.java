package oracle.dbtools.injector.impl;

import java.util.Collection;

/**
 * Graph node with value type V whose edges are typed by V and E.
 */
interface Vertex<V, E> extends Node<V> {
    boolean isOrphan();

    @Override
    public V value();

    /**
     * @return the edges reachable from this vertex
     */
    Collection<Edge<V, E>> edges();
}
