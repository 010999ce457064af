package oracle.dbtools.plugin.api.security;

/**
 * A condition, bound in a request's scope, that a principal must meet to be authorized for the
 * request, e.g. to belong to the identity domain of the mapped schema.
 */
public interface AuthorizationConstraint {
}
