package oracle.dbtools.common.util;

/**
 * A value that may have no content.
 */
public interface MaybeEmpty {

	boolean isEmpty();
}
