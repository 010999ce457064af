/*
 * Supplies the SQL dependency set used for privileged local database work. The injected instance
 * is built with a null connection. `getBequeathDependencies` copies its collaborators into a new
 * `SQLDependencies` that carries a freshly opened bequeath connection. Each call therefore opens
 * its own connection, and the caller owns it and must close it, as `DBStatus` does in its
 * `finally` block.
 */
package oracle.dbtools.sdw.connections;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.script.SQLDependencies;

@Provides(BequeathSQLDependencies.class)
public class BequeathSQLDependencies extends SQLDependencies {
	/**
	 * Created once per instance; each `getBequeathConnection` call on it opens a new connection
	 * rather than reusing one.
	 */
	public final BequeathConnectionProvider bequeathProvider;
	public Connection conn;

	@Inject
	public BequeathSQLDependencies(Log log, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers,
			ResourceModulePatterns routes, JDBCPagination pagination, JDBCCollectionResources resources,
			Configuration conf, JSONObjects jsonObjects, JSONStreams jsonStreams, ResourceIdentifiers ids,
			ResultSets resultSets, PathTemplates pathTemplates) throws Exception {
		// A null connection is passed, so this injected instance cannot run SQL itself and serves
		// only as a source of collaborators for per-request copies.
		super(log, null, jdbc, stmts, timers, routes, pagination, resources, conf, jsonObjects, jsonStreams, ids,
				resultSets, pathTemplates);
		bequeathProvider =  new BequeathConnectionProvider();
	}

	public static SQLDependencies getBequeathDependencies(BequeathSQLDependencies sqlDeps) {
		try {
			// The copy gets null for both the route patterns and the JSON streams, so code using
			// the returned object must not depend on those two.
			return new SQLDependencies(sqlDeps.log, sqlDeps.bequeathProvider.getBequeathConnection(),
					sqlDeps.jdbc, sqlDeps.stmts, sqlDeps.timers, null, sqlDeps.pagination, sqlDeps.resources,
					sqlDeps.conf, sqlDeps.jsonObjects, null, sqlDeps.ids, sqlDeps.resultSets, sqlDeps.pathTemplates);
		} catch (SQLException e) {
			// Failure to open or probe the connection becomes an `InternalServerException`, so
			// callers see an unchecked HTTP error rather than a checked SQLException.
			throw new InternalServerException(e);
		}

	}
}
