package oracle.dbtools.plugin.api.routes;

/**
 * The service that tells which path template dispatched a request.
 */
public interface PathTemplates {
}
