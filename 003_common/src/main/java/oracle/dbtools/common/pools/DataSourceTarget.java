package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Database runtime access type.
 * <p>
 * Objects of this type directly give access to specific {@link Connection}.<br>
 * A {@link Connection} target can be viewed as multi dimensional. Target attributes
 * {@link #container()}, {@link #pool()}, {@link #poolType()}, {@link #schema()},
 * {@link #schemaType()} and {@link #service()}, are used to look up {@link Connection} using
 * knowledge of the data source and security context. Each attribute be specified using its literal
 * name form, or using the name reference of a {@link Configuration} value.<br>
 * Referencing configuration values to control the {@link Connection} target allows for online
 * control of the application's behavior.
 * <p>
 * {@link Connection} target not specifying {@link #poolType()} or {@link #schemaType()} attributes
 * are considered generic. All other non <code>null</code> attributes must match for access to be
 * granted.
 * <p>
 * If an LISTENER private pool is is queried for using {@link Connection} target with a name set as
 * my.pool, without a pool type of LISTENER set, the actual pool internally is named my.pool_al, but
 * if pool type is set as LISTENER, the pool name set does not include the suffix and is queried
 * for.
 */
public interface DataSourceTarget extends HasConnection {

    /**
     * Connection level context level configuration.
     * <p>
     * Configuration in the context of a connection level specifier is scoped to the connection level
     * (this is the container, pool, type, schema schema type and service). If no configuration value, 
     * or a pool the database level value then hierarchically resolved to next level, up to global 
     * configuration.
     * 
     * @return The {@link Configuration}; or global configuration
     */
    public Configuration conf();
    
    /**
     * Resolve a target for the given pool name.
     * 
     * @param poolName The name used to configure and manage the DataSource
     * @return
     */
    public DataSourceTarget resolve(String poolName);
    
    /**
     * Redeclared so that targets are compared by their attributes. equals and hashCode must stay
     * consistent.
     */
    @Override
    public boolean equals(Object o);

    @Override
    public int hashCode();

    /**
     * The identifier built from this target's attributes.
     */
    public DataSourceIdentifier id();
    
    public boolean isValid();

    /**
     * Returns a builder that starts from this target's current attributes.
     */
    public Builder modify();

    @Override
    public String toString();

    /**
     * {@link DataSourceTarget} {@link Builder}
     */
    public interface Builder extends DataSourceIdentifier.Attributes {

        public DataSourceTarget build();

        /**
         * Each setter is redeclared so that it returns this Builder, which keeps calls chainable
         * up to build().
         */
        @Override
        public Builder container(final String container);

        @Override
        public Builder pool(final String pool);

        @Override
        public Builder poolType(final PoolType poolType);

        @Override
        public Builder schema(final String schema);

        @Override
        public Builder schemaType(final SchemaType schemaType);

        @Override
        public Builder service(final String service);
    }

}
