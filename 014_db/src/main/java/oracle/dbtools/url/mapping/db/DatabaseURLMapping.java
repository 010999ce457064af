package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A URL mapping whose target is a database pool and, once resolved, a schema in it.
 */
public interface DatabaseURLMapping extends URLMapping
{
  @Override
  Builder modify();

  /**
   * Builds {@link DatabaseURLMapping}s.
   */
  interface Builder extends URLMapping.Builder
  {
    @Override
    Builder mapper(RequestMapper mapper);

    /**
     * Sets the schema, and with it the target; null leaves the target's pool without schema.
     */
    Builder schema(SchemaTarget schema);

    Builder target(DataSourceTarget target);

    @Override
    DatabaseURLMapping build();
  }
}
