package oracle.dbtools.http.auth;

/**
 * Privilege definitions: which roles may access which resources. Bound in a request's scope by
 * the URL mapping whose target defines them.
 */
public interface HasAuthorizationMappings {
}
