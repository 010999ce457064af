package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Names the data source that a request was mapped to.
 */
class DatabaseURLMappingIdentifier implements URLMappingTargetIdentifier
{
  DatabaseURLMappingIdentifier(DataSourceIdentifier id)
  {
    this.id = id;
  }

  @Override
  public String toString()
  {
    return id.toString();
  }

  private final DataSourceIdentifier id;
}
