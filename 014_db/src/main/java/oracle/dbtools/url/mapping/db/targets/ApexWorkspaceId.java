package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaIdentifier;

/**
 * The workspace (tenant) of a mapped schema: the schema's id within its pool.
 */
public class ApexWorkspaceId implements SchemaIdentifier
{
  public ApexWorkspaceId(DataSourceIdentifier poolId, BigInteger schemaId)
  {
    this.poolId = poolId;
    this.schemaId = schemaId;
  }

  @Override
  public String toString()
  {
    return poolId + "#" + schemaId;
  }

  private final DataSourceIdentifier poolId;
  private final BigInteger schemaId;
}
