package oracle.dbtools.common.query;

/**
 * A query whose results can be read in pages.
 */
public interface Paginated {
}
