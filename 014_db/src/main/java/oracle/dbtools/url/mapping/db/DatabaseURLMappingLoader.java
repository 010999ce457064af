package oracle.dbtools.url.mapping.db;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingLoader;
import oracle.dbtools.url.mapping.db.targets.DataSourceTargets;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

/**
 * Maps requests through the URL mappings stored in the databases of the configured pools: for
 * each database, in the order of the configurations, a mapping of its pool is resolved against
 * the request, e.g. {@code /hr/...} to the schema whose URL mapping pattern is {@code hr}. The
 * first database that maps the request wins.
 */
@Provides
class DatabaseURLMappingLoader implements URLMappingLoader
{
  @Inject
  DatabaseURLMappingLoader(Log log, SchemaTargets schemas, RequestMappers requestMappers, DataSourceTargets targets, Configurations confs)
  {
    this.log = log;
    this.schemas = schemas;
    this.requestMappers = requestMappers;
    this.targets = targets;
    this.confs = confs;
  }

  @Override
  public URLMapping load(ServletRequest request)
  {
    for (String pool : databases()) {
      final DataSourceIdentifier id = new DataSourceIdentifier.Builder().pool(pool).build();
      final DatabaseURLMapping partial = new DatabaseURLMappingImpl.Builder(log, schemas, requestMappers).target(targets.target(id)).build();
      final URLMapping mapping = partial.resolve(request);
      if (mapping != null) {
        return mapping;
      }
    }
    return null;
  }

  /**
   * The pool names of the configurations without their pool type suffix, e.g. {@code apex} for
   * {@code apex} and {@code apex_pu}.
   */
  private Set<String> databases()
  {
    final Set<String> databases = new LinkedHashSet<>();
    for (String name : confs) {
      if (!Configurations.DEFAULTS.equals(name)) {
        databases.add(PoolType.PLSQL.poolName(name));
      }
    }
    return databases;
  }

  private final Configurations confs;
  private final Log log;
  private final RequestMappers requestMappers;
  private final SchemaTargets schemas;
  private final DataSourceTargets targets;
}
