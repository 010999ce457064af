package oracle.dbtools.common.jdbc;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The {@link JDBCPrincipal} represents a named JDBC capable database connection.
 * <p>
 * A {@link JDBCPrincipal} offers a way of logically associating a group of related connections.
 * Additionally the {@link JDBCPrincipal} provides {@link Configuration}, selectively accessible to
 * the group of connections. These features allow for simple identification of connections and
 * configuration of behavior.
 * <p>
 * In this case the misnomer is applied. A {@link JDBCPrincipal} can at best be described as a data
 * source target, or in the case of
 * {@link JDBCPrincipal#connection(String)}, a data
 * source itself.
 * <p>
 * Instances of this type are immutable and must be constructed exclusively using a
 * {@link JDBCPrincipal.Builder}.
 * 
 */
public interface JDBCPrincipal extends Principal, Serializable {

    /**
     * Associated configuration.
     * <p>
     * Configuration in the context of a {@link JDBCPrincipal} is scoped to the
     * {@link JDBCPrincipal} instance itself (including any instances of the same connection level).
     * If no configuration value exists at the {@link JDBCPrincipal} level then container level
     * configuration, then global configuration, is used.
     * 
     * @return The {@link Configuration}; or global configuration
     */
    public Configuration conf();

    /**
     * {@link Connection} request.
     * <p>
     * A connection request attempts to find and return a {@link Connection} that matches the
     * {@link String} identifier provided. If the identifier is empty or <code>null</code>, an
     * identifier for the current {@link JDBCPrincipal} is assumed. Otherwise the hierarchy of the
     * {@link JDBCPrincipal} is traversed until ether a matching {@link Connection} is found, or the
     * parent level no longer accepts the request.
     * 
     * @param connectionId
     * @return A {@link Connection}; or <code>null</code>
     * @throws SQLException
     */
    public Connection connection(final String connectionId) throws SQLException;

    /**
     * {@link JDBCPrincipal} validation.
     * <p>
     * A {@link JDBCPrincipal} is considered valid when full attribute information is available from
     * the pool name. Optionally missing or invalid attribute information can be resolved by the
     * next level in the hierarchy.
     * <p>
     * More than the attributes are queried for validity, after all a name can be specified that is
     * not matched to an actual data source. At the current time such checks are delegated to the
     * connection level.
     * <p>
     * Note that the principal container, pool, schema, type and service, are not checked for
     * existence. It's upto the hierarchy of the {@link JDBCPrincipal} to detect if the
     * name specified does or does not exist in any valid context, or invalid connections are
     * detected by the platform at the point when an attempt to connect is made.
     * 
     * @return <code>true</code> if valid name; <code>false</code> otherwise
     */
    public boolean isValid();

    /**
     * {@link Builder} from current state
     * 
     * @return
     */
    public Builder modify();

    /**
     * {@link JDBCPrincipal} {@link Builder}
     */
    public interface Builder extends DataSourceIdentifier.Attributes {

        /**
         * Construct {@link JDBCPrincipal}
         * 
         * @return
         */
        public JDBCPrincipal build();

        /**
         * Each attribute setter is redeclared so that it returns this Builder rather than the
         * inherited attributes type. This keeps calls chainable up to build().
         */
        @Override
        public Builder container(final String container);

        /**
         * Narrows the return type for chaining, as with container.
         */
        @Override
        public Builder pool(final String pool);

        /**
         * Narrows the return type for chaining. A poolType decides the suffix applied to the pool
         * name.
         */
        @Override
        public Builder poolType(final PoolType poolType);

        /**
         * Narrows the return type for chaining, as with container.
         */
        @Override
        public Builder schema(final String schema);

        /**
         * Narrows the return type for chaining, as with container.
         */
        @Override
        public Builder schemaType(final SchemaType schemaType);

        /**
         * Narrows the return type for chaining, as with container.
         */
        @Override
        public Builder service(final String service);
    }

}
