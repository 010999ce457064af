package oracle.dbtools.url.mapping.db.targets;

/**
 * Names the target, e.g. the pool and schema, that a request was mapped to. Bound in the request's
 * scope.
 */
public interface URLMappingTargetIdentifier
{
}
