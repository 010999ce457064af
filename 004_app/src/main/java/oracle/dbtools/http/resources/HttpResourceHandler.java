package oracle.dbtools.http.resources;

/**
 * Serves static resources below a base path.
 */
public interface HttpResourceHandler {
}
