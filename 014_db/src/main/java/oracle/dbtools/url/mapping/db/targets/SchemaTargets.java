package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Looks up the schemas enabled for REST in the metadata of a database, through the database's
 * ORDS_PUBLIC_USER pool. A schema found is served through that pool, in a proxy session of the
 * schema.
 */
@Provides
@ApplicationScoped
public class SchemaTargets
{
  @Inject
  public SchemaTargets(DataSourceTargets targets)
  {
    this.targets = targets;
  }

  /**
   * Looks up the schema whose URL mapping pattern is the alias.
   *
   * @param pool the pool of the database
   * @return the schema, or null if no enabled schema has that alias
   * @throws ConnectionPoolException if the metadata cannot be read
   */
  public SchemaTarget schemaTarget(DataSourceIdentifier pool, String alias)
  {
    return query(pool, BY_ALIAS, alias);
  }

  /**
   * Looks up the schema that the id names.
   *
   * @return the schema, or null if it is not enabled
   * @throws ConnectionPoolException if the metadata cannot be read
   */
  public SchemaTarget schemaTarget(DataSourceIdentifier id)
  {
    return query(id, BY_SCHEMA, id.schema());
  }

  private SchemaTarget query(DataSourceIdentifier pool, String sql, String value)
  {
    final DataSourceIdentifier metadataPool = pool.modify().schema(null).schemaType(null).poolType(PoolType.ORDS_PUBLIC_USER).build();
    try (Connection conn = targets.target(metadataPool).connection();
         PreparedStatement stmt = conn.prepareStatement(sql))
    {
      stmt.setString(1, value);
      try (ResultSet rs = stmt.executeQuery())
      {
        if (!rs.next()) {
          return null;
        }
        final DataSourceIdentifier schema = metadataPool.modify().schema(rs.getString(2)).schemaType(SchemaType.valueOf(rs.getString(3))).build();
        return SchemaTarget.builder(targets.target(schema))
            .id(rs.getBigDecimal(1).toBigInteger())
            .identityDomain(IdentityDomain.none())
            .build();
      }
    }
    catch (SQLException e) {
      throw new ConnectionPoolException(ServiceUnavailableError.INVALID_CONFIGURATION, metadataPool,
          "Cannot read the schema metadata of the database pool: " + metadataPool + ": " + e, e);
    }
  }

  private static final String BY_ALIAS = "select id, parsing_schema, schema_type from ords_metadata.unified_pool_config where pattern = ? and status = 'ENABLED'";
  private static final String BY_SCHEMA = "select id, parsing_schema, schema_type from ords_metadata.unified_pool_config where parsing_schema = ? and status = 'ENABLED'";

  private final DataSourceTargets targets;
}
