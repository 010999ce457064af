package oracle.dbtools.jdbc.pools;

import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * The resource modules that one pool hosts. Bound in the scope of each request mapped to the pool.
 */
public interface JDBCPoolModules {

  XMLResourceModuleSet metadata();
}
