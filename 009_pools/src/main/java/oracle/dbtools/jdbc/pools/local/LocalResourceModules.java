/*
 * Holds the dependencies needed to parse per-pool resource modules and privileges, and hands out
 * filters that attach them to a pool. filter() only records the folder. The files are read when
 * the pool cache applies the filter, which builds fresh privileges and modules from that folder on
 * each application. It then returns the pool rebuilt through its modify() builder with both of
 * them set.
 */
package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import javax.inject.Inject;

import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.privileges.json.JSONPrivilegeSet;

@Provides
public class LocalResourceModules {

	 private final Log log;
	  
	 private final XMLResourceModuleSet.Dependencies moduleDeps;
	  private final JSONPrivilegeSet.Dependencies privilegeDeps;

	  @Inject
	  public LocalResourceModules(Log log, JSONObjects json, AuthorizationConstraints auth, XMLResourceModules modules, PathTemplates uriTemplates, ResourceModulePatterns routes, JDBCDispatchHooks hooks, ResourceGenerators resourceGenerators) {
	    this.log = log;
	    // Built once here and shared by every pool's filter, so pools differ only in the folder
	    // they read from.
	    this.privilegeDeps = new JSONPrivilegeSet.Dependencies(json, auth);
	    moduleDeps = new XMLResourceModuleSet.Dependencies(modules, uriTemplates, routes, hooks, null, resourceGenerators);
	  }

	  public JDBCPoolCache.JDBCPoolFilter filter(Path poolFolder) {
	    return new LocalPoolFilter(poolFolder);
	  }

	  private class LocalPoolFilter implements JDBCPoolCache.JDBCPoolFilter {

	    private final Path poolFolder;

	    LocalPoolFilter(Path poolFolder) {
	      this.poolFolder = poolFolder;
	    }

	     @Override
		public JDBCPool apply(JDBCPool existing) {
	      // Privileges are created first because the module set is built with them attached.
	      LocalPoolPrivileges privileges = new LocalPoolPrivileges(log, privilegeDeps, poolFolder);
	      LocalPoolModules modules = new LocalPoolModules(log, moduleDeps, privileges, poolFolder);
	      // The same privileges object is set on the pool and used inside its modules, so both see
	      // one consistent set.
	      return existing.modify().privileges(privileges).modules(modules).build();
		}
	  }
}
