/*
 * Builds and tears down Universal Connection Pool data sources. createPool reads a pool's
 * Configuration through ConfigurationValues, picks a connection factory class, then sets
 * credentials, URL, connection properties, sizing and timeouts, and registers a labeling callback
 * carrying a retry strategy and a set of excluded schema names. Teardown goes through the shared
 * UniversalConnectionPoolManager by pool name, where the name is the string form of the
 * identifier's poolIdentifier(). Because createPool sets that same string as the pool name, exists
 * and _destroyPool find pools built here. The configuration is logged at info level with password
 * values masked.
 */
package oracle.dbtools.common.config.db;

import static oracle.dbtools.common.config.db.DatabaseConstants.*;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.config.AsAssociativeArray;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Factory for database connection pools.
 * 
 */
public class DatabasePoolFactory {
    
    /**
     * Constructs a new factory.
     * 
     * @param log The log
     * @param poolManager The Universal Connection Pool facility that manages the pools
     * @param urls The URL factory
     * @param callbacks The source of connection labeling callbacks
     */
    public DatabasePoolFactory(Log log, UniversalConnectionPoolManager poolManager, DatabaseURLs urls, Connections callbacks) {
        this.log = log;
        this.poolManager = poolManager;
        this.urls = urls;
        this.callbacks = callbacks;
    }
    
    /**
     * Create a new connection pool for the given pool and properties.
     * 
     * @param poolIdentifier The identifier for the connection pool
     * @param conf The configuration parameters for the pool
     * @return A connection pool data source
     * @throws ConnectionPoolException If something failed configuring the pool
     */
    public PoolDataSource createPool(DataSourceIdentifier poolIdentifier, Configuration conf) throws ConnectionPoolException {
        // The identifier is reduced to its pool-level form; its string form becomes the UCP pool
        // name that exists and _destroyPool later match against.
        final DataSourceIdentifier poolKey = poolIdentifier.poolIdentifier();
        final String name = poolKey.toString();
        final ConfigurationValues values = new ConfigurationValues(name, conf, log);
        try {
            PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
            // An absent or unknown jdbc.connectionFactory moniker falls back to CUSTOM if
            // jdbc.driverName is set, otherwise to DEFAULT.
            ConnectionFactory connectionFactory = ConnectionFactory.connectionFactory(conf);
            log.fine("Using Connection Factory: " + connectionFactory);
            connectionFactory.configure(pds, conf);
            
            log.fine("Creating Pool:" + name);
            pds.setConnectionPoolName(name);
            String passwd = values.getPassword(DB_PASSWORD);

            listConfiguration(name, conf);

            pds.setUser(values.get(DB_USERNAME));
            pds.setPassword(passwd);
            String url = urls.getURL(conf);
            pds.setURL(url);
            // Every configuration entry is passed to the driver as a connection property; the two
            // defaults below are added only when the key is absent, so an explicit "autoCommit" of
            // "true" is kept.
            Properties props = AssociativeArrays.asProperties(AsAssociativeArray.asAssociativeArray(conf));
            if (props.getProperty("v$session.program") == null) //$NON-NLS-1$
                props.setProperty("v$session.program", "APEX Listener"); //$NON-NLS-1$ //$NON-NLS-2$			
            if (props.getProperty("autoCommit") == null) //$NON-NLS-1$
                props.setProperty("autoCommit", "false");			 //$NON-NLS-1$
            pds.setConnectionProperties(props);
            // pool properties
            pds.setValidateConnectionOnBorrow(true);

            // Values come from the configuration with these defaults; the UCP timeout setters take
            // seconds, so inactivity defaults to 1800 seconds.
            pds.setMaxConnectionReuseCount(values.intValue(JDBC_MAXCONNECTIONREUSECOUNT, 1000));
            pds.setMinPoolSize(values.intValue(JDBC_MINLIMIT, 2));
            pds.setMaxPoolSize(values.intValue(Level.WARNING, JDBC_MAXLIMIT, 10));
            pds.setInitialPoolSize(values.intValue(Level.WARNING, JDBC_INITIALLIMIT, 3));
            pds.setInactiveConnectionTimeout(values.intValue(JDBC_INACTIVITYTIMEOUT, 1800));
            pds.setAbandonedConnectionTimeout(values.intValue(JDBC_ABANDONEDCONNECTIONTIMEOUT, 0));                 
            pds.setMaxStatements(values.intValue(JDBC_MAXSTATEMENTSLIMIT, 10));
            // ons props
            pds.setFastConnectionFailoverEnabled(values.booleanValue(JDBC_ONS_ENABLED, false));
            // Read with no default, so the ONS configuration is whatever the key holds, possibly
            // nothing.
            pds.setONSConfiguration(values.get(JDBC_ONS_CONFIG));
            
            // For example "hr,scott" becomes the set {"HR", "SCOTT"}; null or empty text gives an
            // empty set.
            Set<String> schemaBlackList = schemaBlackList(values.get(DB_BLACK_LIST_USERS));
            log.finer("\n\n\nBlack Listed db users: "+schemaBlackList);
            
            RetryStrategy retries = retryStrategy(values);
            // The retry strategy and the excluded schema set reach the pool only through this
            // callback.
            pds.registerConnectionLabelingCallback(callbacks.callback(retries, schemaBlackList));

            return pds;            
        } catch (SQLException e) {
            // Any SQLException from the setters above is wrapped together with the original
            // identifier and configuration.
            throw new ConnectionPoolConfigurationException(poolIdentifier, conf, e);
        }
    }
    
    /**
     * Destroy the connection pool indicated.
     * 
     * @param id The database pool identifier
     */
    void destroyPool(DataSourceIdentifier id) {
        try {
            // Checking existence first makes an unknown identifier a no-op; a failure in the name
            // lookup is only logged at warning level.
            if (exists(id)) _destroyPool(id);
        } catch (UniversalConnectionPoolException e) {
            log.warning(e);
        }
    }
    
    /**
     * Destroys all pools.
     */
    public void destroyPools() {
        try {
            // Destroys every pool name the manager reports at the time of the call.
            String[] existing = poolManager.getConnectionPoolNames();
            for (String name : existing) _destroyPool(name);
        } catch (UniversalConnectionPoolException e) {
            log.fine(e);
        }
    }
    
    private void _destroyPool(DataSourceIdentifier id) throws UniversalConnectionPoolException {
        String name = id.poolIdentifier().toString();
        _destroyPool(name);
    }
    
    /**
     * Purge, stop and destroy are each attempted on their own; a failure is logged at finest and
     * does not prevent the next step, so a pool that fails to stop still gets a destroy attempt.
     */
    private void _destroyPool(String name) {
        try {
            poolManager.purgeConnectionPool(name);
        } catch (UniversalConnectionPoolException e) {
            log.finest(e);
        }
        try {
            poolManager.stopConnectionPool(name);
        } catch (UniversalConnectionPoolException e) {
            log.finest(e);
        }
        try {
            poolManager.destroyConnectionPool(name);
        } catch (UniversalConnectionPoolException e) {
            log.finest(e);
        }
        log.fine("Destroyed pool : " + name);
    }
    
    private boolean exists(DataSourceIdentifier id) throws UniversalConnectionPoolException {
        String poolName = id.poolIdentifier().toString();
        String[] existing = poolManager.getConnectionPoolNames();
        // Exact match on the pool-level name, the same name createPool assigns.
        return Arrays.contains(poolName, existing);
    }
    
    /**
     * The dump covers every configuration entry, so the mask from IS_PASSWORD is what keeps
     * password values out of the info log.
     */
    private void listConfiguration(String name, Configuration conf) {
        StringWriter text = new StringWriter();
        text.append("Configuration properties for: " + name + "\n");
        // password values are masked before being logged
        AssociativeArrays.dump(AssociativeArrays.sensitive(AsAssociativeArray.asAssociativeArray(conf), PASSWORD_SUBSTITUTE, IS_PASSWORD), text);
        log.info(text.toString());
    }
    
    private RetryStrategy retryStrategy(ConfigurationValues values) {
        // Back-off, maximum interval and retry count fall back to the class defaults when their
        // keys are absent, and the built strategy also carries the log.
        RetryStrategy.Builder retries = new RetryStrategy.Builder();
        TimeDuration backOffInterval = values.duration(DB_ACQUIRE_BACK_OFF_INTERVAL, DEFAULT_BACK_OFF_INTERVAL);
        TimeDuration maximumInterval = values.duration(DB_ACQUIRE_MAXIMUM_INTERVAL, DEFAULT_MAXIMUM_INTERVAL);
        int retryCount = values.intValue(DB_ACQUIRE_RETRY_COUNT, DEFAULT_RETRY_COUNT);
        return retries
                   .log(log)
                   .backOffInterval(backOffInterval)
                   .maximumInterval(maximumInterval)
                   .retryCount(retryCount)
                   .build();
    }
    
    private Set<String> schemaBlackList(String text){
        // A TreeSet keeps the names sorted and drops duplicates that only differ in case, e.g.
        // "hr,HR" gives {"HR"}.
        Set<String> blackList  = new TreeSet<String> ();
        if (!NullOrEmpty.nullOrEmpty(text)){
            for (String schema:Text.commaDelimited(text)){
                blackList.add(schema.toUpperCase());
            }
        }
        return blackList;
    }

    
    private static final TimeDuration DEFAULT_BACK_OFF_INTERVAL = new TimeDuration(100L, TimeUnit.MILLISECONDS);
    private static final TimeDuration DEFAULT_MAXIMUM_INTERVAL = new TimeDuration(2000L, TimeUnit.MILLISECONDS);
    private static final int DEFAULT_RETRY_COUNT = 3;
    
    /**
     * Matches keys ending in ".password", such as "db.password"; a bare "password" key has no dot
     * and is not matched.
     */
    private static class IsPassword implements Selector<String> {
        
        @Override
        public Boolean apply(String key) {
            return key.endsWith(".password");
        }
        
    }
    private final static Selector<String> IS_PASSWORD = new IsPassword();
    /**
     * Replaces every masked value in the logged configuration dump.
     */
    private final static String PASSWORD_SUBSTITUTE = "******";
    
    private final Connections callbacks;
    private final Log log;
    private final UniversalConnectionPoolManager poolManager;
    private final DatabaseURLs urls;
}
