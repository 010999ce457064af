package oracle.dbtools.injector.impl;

/**
 * Graph node holding a value.
 */
interface Node<V> {
    V value();
}
