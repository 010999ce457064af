package oracle.dbtools.injector.impl;

/**
 * Something that knows its size without being iterated.
 */
interface __HasSize {
    int size();

    boolean isEmpty();
}
