package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;

/**
 * The metadata of a schema that URL mappings target: its data source target (whose id carries the
 * schema and its {@link SchemaType}), its numeric id, crypto keys and identity domain.
 */
public final class SchemaTarget
{
  private SchemaTarget(Builder b)
  {
    this.target = b.target;
    this.id = b.id;
    this.cryptoKeys = b.cryptoKeys;
    this.identityDomain = b.identityDomain;
  }

  /**
   * @param target the target of the schema, whose id names the schema
   */
  static Builder builder(DataSourceTarget target)
  {
    return new Builder(target);
  }

  /**
   * @return the keys, or null if none are known
   */
  public CryptoKeys cryptoKeys()
  {
    return cryptoKeys;
  }

  /**
   * @return the id, or null if it is not known
   */
  public BigInteger id()
  {
    return id;
  }

  /**
   * @return the identity domain, or null if none is set
   */
  public IdentityDomain identityDomain()
  {
    return identityDomain;
  }

  public Builder modify()
  {
    return new Builder(target).id(id).cryptoKeys(cryptoKeys).identityDomain(identityDomain);
  }

  public DataSourceTarget target()
  {
    return target;
  }

  @Override
  public String toString()
  {
    return "SchemaTarget [" + target + ", id=" + id + ", identityDomain=" + identityDomain + "]";
  }

  /**
   * {@link SchemaTarget} builder.
   */
  public static class Builder
  {
    private Builder(DataSourceTarget target)
    {
      this.target = target;
    }

    public SchemaTarget build()
    {
      return new SchemaTarget(this);
    }

    public Builder cryptoKeys(CryptoKeys cryptoKeys)
    {
      this.cryptoKeys = cryptoKeys;
      return this;
    }

    public Builder id(BigInteger id)
    {
      this.id = id;
      return this;
    }

    public Builder identityDomain(IdentityDomain identityDomain)
    {
      this.identityDomain = identityDomain;
      return this;
    }

    /**
     * Sets the schema type of the target's id.
     */
    public Builder schemaType(SchemaType schemaType)
    {
      this.target = target.modify().schemaType(schemaType).build();
      return this;
    }

    private CryptoKeys cryptoKeys;
    private BigInteger id;
    private IdentityDomain identityDomain;
    private DataSourceTarget target;
  }

  private final CryptoKeys cryptoKeys;
  private final BigInteger id;
  private final IdentityDomain identityDomain;
  private final DataSourceTarget target;
}
