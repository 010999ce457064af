package oracle.dbtools.common.pools;

/**
 * Identifies the tenant, e.g. the workspace, that a mapped schema belongs to.
 */
public interface SchemaIdentifier {
}
