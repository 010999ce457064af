package oracle.dbtools.jdbc.pools;

import oracle.dbtools.http.auth.HasAuthorizationMappings;

/**
 * The privilege definitions of one pool, which protect its resource modules.
 */
public interface JDBCPoolPrivileges extends HasAuthorizationMappings {
}
