package oracle.dbtools.rt.web;

/**
 * The request that an {@link HttpResource} answers.
 */
public interface RequestEntity {
}
