package oracle.dbtools.common.config.db;

import static oracle.dbtools.common.config.db.DatabaseConstants.JDBC_CONNECTION_FACTORY;
import static oracle.dbtools.common.config.db.DatabaseConstants.JDBC_DRIVER_NAME;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Helper enum to configure the database pool connection factory.
 *
 * <p>
 * Performs lookup of the <code>jdbc.connectionFactory</code> property from the configuration and
 * returns an appropriate connection factory.
 * </p>
 */
enum ConnectionFactory {

    /**
     * A connection factory that uses the driver named by <code>jdbc.driverName</code>.
     */
    CUSTOM(null, "custom", false),

    /**
     * A connection factory that uses the default connection (<code>Oracle</code>) driver.
     */
    DEFAULT("oracle.jdbc.pool.OracleDataSource", "default", true),

    /**
     * A connection factory that uses the <code>OracleEmulator</code> driver.
     */
    EMULATOR("oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator", "emulator", false),

    /**
     * A connection factory that uses the replay driver.
     */
    REPLAY("oracle.jdbc.replay.OracleDataSourceImpl", "replay", true);

    private final String factoryClassName;
    private final String moniker;
    /**
     * When true, DatabasePools checks the connection before it creates the pool. Only DEFAULT and
     * REPLAY set this.
     */
    private final boolean validate;

    private ConnectionFactory(String factoryClassName, String moniker, boolean validate) {
        this.factoryClassName = factoryClassName;
        this.moniker = moniker;
        this.validate = validate;
    }

    /**
     * Configure the pool data source with the connection factory class.
     * {@link ConnectionFactory#CUSTOM} uses the configured JDBC driver name, falling back to the
     * default factory class.
     * 
     * @param pds The pool data source
     * @param conf The database pool configuration
     */
    void configure(PoolDataSource pds, Configuration conf) throws SQLException {
        // CUSTOM has no factory class of its own, so it must take the class from jdbc.driverName.
        // When that key is absent, the Oracle data source class of DEFAULT is used instead of a
        // null class name.
        if (CUSTOM == this) {
            String jdbcDriver = conf.get(JDBC_DRIVER_NAME, DEFAULT.factoryClassName);
            pds.setConnectionFactoryClassName(jdbcDriver);
        } else {
            pds.setConnectionFactoryClassName(this.factoryClassName);
        }
    }
    
    /**
     * True if the pool at the endpoint should be validated.
     */
    boolean validate() {
        return validate;
    }
    
    /**
     * Looks up which connection factory is requested in the configuration and returns it.
     * 
     * @param conf The configuration to lookup the connection factory property
     * @return The corresponding connection factory
     */
    static ConnectionFactory connectionFactory(Configuration conf) {
        String moniker = conf.get(JDBC_CONNECTION_FACTORY);
        for (ConnectionFactory factory : ConnectionFactory.values()) {
            // Matching is exact and case-sensitive, so "Default" matches nothing. A null moniker
            // is fine because each constant's moniker is non-null.
            if (factory.moniker.equals(moniker)) return factory;
        }
        // Reached when jdbc.connectionFactory is unset or names no known factory. In that case,
        // setting only jdbc.driverName selects CUSTOM, and setting neither selects DEFAULT.
        String jdbcDriver = conf.get(JDBC_DRIVER_NAME);
        if (null == jdbcDriver) return DEFAULT;
        return CUSTOM;
    }
}
