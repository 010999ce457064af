package oracle.dbtools.common.builder;

/**
 * A builder of instances of T.
 */
public interface CanBuild<T> {

    T build();
}
