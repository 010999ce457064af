/*
 * Bundles the connection of a REST-enabled SQL request with the services that parse, run, time and
 * render its statements, so they travel as one value. The injector calls the constructor, which
 * stores each argument in the public final field of the same type. Nothing is checked or copied
 * here, and no call is made on any argument.
 */
package oracle.dbtools.rest.script;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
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

/**
 * What a REST-enabled SQL request runs with: the connection of the request and the services that
 * parse, run and render its statements. Any of them but the log may be null where a caller does
 * without it.
 */
@Provides
public class SQLDependencies {

	/**
	 * Though declared to throw SQLException, the body makes no JDBC call, and null arguments are
	 * stored as given.
	 */
	@Inject
	public SQLDependencies(Log log, Connection conn, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers,
			ResourceModulePatterns routes, JDBCPagination pagination, JDBCCollectionResources resources, Configuration conf,
			JSONObjects jsonObjects, JSONStreams jsonStreams, ResourceIdentifiers ids, ResultSets resultSets,
			PathTemplates pathTemplates) throws SQLException {
		this.log = log;
		// Only the reference is kept; nothing here opens, commits or closes the connection.
		this.conn = conn;
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.timers = timers;
		this.routes = routes;
		this.pagination = pagination;
		this.resources = resources;
		this.conf = conf;
		this.jsonObjects = jsonObjects;
		this.jsonStreams = jsonStreams;
		this.ids = ids;
		this.resultSets = resultSets;
		this.pathTemplates = pathTemplates;
	}

	/**
	 * The fields are public and final, so callers read them directly and each is fixed once the
	 * constructor returns, while the objects they refer to stay shared.
	 */
	public final Log log;
	public final Connection conn;
	public final JDBCStatements jdbc;
	public final Statements stmts;
	public final ExecutionTimers timers;
	public final ResourceModulePatterns routes;
	public final JDBCPagination pagination;
	public final JDBCCollectionResources resources;
	public final Configuration conf;
	public final JSONObjects jsonObjects;
	public final JSONStreams jsonStreams;
	public final ResourceIdentifiers ids;
	public final ResultSets resultSets;
	public final PathTemplates pathTemplates;
}
