/*
 * Provides DataSources for configured database pools and takes part in startup and shutdown as a
 * lifecycle component. Pools are held in a Guava cache keyed by pool-level identifier; each entry
 * is a DatabasePool that either wraps a Callable which builds, tracks and checks the pool, or
 * holds a ConnectionPoolException together with errorDuration. Every lookup goes through
 * databasePool, which loads the entry on a cache miss and, if the entry reports itself expired,
 * drops it and loads it once more. Startup validates each configuration except "defaults", which
 * also fills the cache; shutdown destroys every UCP pool and empties the cache.
 */
package oracle.dbtools.common.config.db;

import static oracle.dbtools.common.config.db.DatabaseConstants.DB_INVALID_POOL_TIMEOUT;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.sql.DataSource;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

@Provides
@ApplicationScoped
public class DatabasePools implements DataSourceProvider, Lifecycle {
    
    /**
     * Create and initialize this instance.
     * 
     * @param log The log
     * @param confs The available pool configurations
     * @param urls The URL factory
     * @param callbacks The source of connection labeling callbacks
     * @param tracker The tracker wrapping created pools
     * @param poolErrorTimeout The duration for which an invalid pool is cached
     */
    @Inject
    DatabasePools(final Log log, Configurations confs, DatabaseURLs urls, Connections callbacks, JDBCResourceTracker tracker, @Named(DB_INVALID_POOL_TIMEOUT) String poolErrorTimeout) {
        this.confs = confs;
        this.urls = urls;
        this.log = log;
        this.tracker = tracker;
        // The cache has no size or time bound; entries stay until reload or shutdown invalidates
        // them.
        this.pools = CacheBuilder.newBuilder().build();
        try {
            // If the manager lookup fails, the error is logged, errorDuration keeps its "15m"
            // field default and poolFactory stays null, which shutdown tests before destroying
            // pools.
            UniversalConnectionPoolManager poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            this.errorDuration = TimeDuration.parse(poolErrorTimeout);
            this.poolFactory = new DatabasePoolFactory(log, poolManager, urls, callbacks);
        } catch (UniversalConnectionPoolException e) {
            log.severe(e);
        }
    }
    
    @Override
    public DataSource dataSource(DataSourceIdentifier id) throws SQLException {
        // Returns the pool's data source, or throws a duplicate of the stored pool error when the
        // pool is invalid.
        return getPool(id);
    }

    /**
     * Return true if the connection pool associated with the indicated identifier is valid.
     * 
     * This method logs no error if a pool does not exist for the indicated identifier.
     * 
     * @param id The database pool identifier
     * @param logError Whether problems with the pool are logged
     * @return true If the associated pool is valid
     */
    @Override
    public boolean isValid(DataSourceIdentifier id, boolean logError) {
        // Loading the pool here builds and caches it as a side effect. A missing configuration
        // gives false and is logged at finest only when logError is set.
        boolean valid = false;
        try {
            DatabasePool pool = databasePool(id);
            if(pool.isValid()) {
                valid = true;
            } else {
                if(logError) {
                    ConnectionPoolException e = pool.error();
                    // A CONTAINER_DOES_NOT_EXIST error is logged at finest; every other error kind
                    // is logged as severe.
                    switch(pool.error().error()) {
                    case CONTAINER_DOES_NOT_EXIST:
                        log.finest("Service: " + id + " does not exist");
                        break;
                    default:
                        log.severe(e);
                        break;
                    }
                }
                valid = false;
            }
        } catch (ConfigurationDoesNotExistException e) {
            if(logError){
                log.finest("Pool: " + id + " does not exist");
            }
        }
        return valid;
    }
    
    /**
     * Returns the first column of the first row. Any failure, including an empty result or a
     * failed connection, is logged at finest and yields 0, so 0 can mean either "none" or "query
     * failed".
     */
    public int schemaCount(DataSource ds, DataSourceIdentifier id, String schemaCountStmt){
        int schemaCount = 0;
        try {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // Connections are taken through DataSourceConnection with the given identifier
                // rather than directly from ds.
                conn = new DataSourceConnection(log, ds, id).getConnection();
                stmt = conn.prepareStatement(schemaCountStmt);
                rs = stmt.executeQuery();
                rs.next();
                schemaCount = rs.getInt(1);
            } finally {
                // close the result set, statement and connection
                Closeables.close(rs, stmt, conn);
            }
        } catch (Throwable t) {
            log.finest(t);
        }
        return schemaCount;
    }

    @Override
    public void shutdown() {
        // UCP pools are destroyed before the cache is emptied, so later lookups rebuild pools from
        // scratch.
        if (null != poolFactory) poolFactory.destroyPools();
        this.pools.invalidateAll();
        this.pools.cleanUp();
    }
    
    @Override
    public void startup() {
        // Each configuration name is mapped to a pool type and pool name; isValid forces a load,
        // so every pool is built and cached here, and invalid ones are logged as severe rather
        // than stopping startup.
        for (String confName : confs) {
            // Skip the defaults configuration
            if("defaults".equals(confName)) {
                continue;
            }
            PoolType poolType = PoolType.poolType(confName);
            String poolName = poolType.poolName(confName);
            DataSourceIdentifier poolIdentifier = new DataSourceIdentifier.Builder()
                .poolType(poolType)
                .pool(poolName).build();
            log.info("Validating pool: " + poolIdentifier);
            if(isValid(poolIdentifier, true)) {
                log.info("Pool: " + poolIdentifier + " is correctly configured");
            } else {
                log.severe("*** Pool: " + poolIdentifier + " is not correctly configured and will be ignored ***");
            }
        }
        
    }
    
    @Override
    public String toString() {
        StringBuilder builder= new StringBuilder();
        builder.append("Database Pool Statistics:\n");
        // Reports only pools already in the cache; each entry gets either "valid" or its error
        // text, followed by a newline.
        for(Map.Entry<DataSourceIdentifier, DatabasePool> pool : pools.asMap().entrySet()) {
            builder.append(pool.getKey());
            DatabasePool instance = pool.getValue();
            builder.append(": ");
            if(instance.isValid()) {
                builder.append("valid\n");
            } else {
                builder.append(instance.error().toString());
            }
            builder.append("\n");
        }
        builder.append("\n");
        return builder.toString();
    }
    
    private PoolDataSource createPool(DataSourceIdentifier id, Configuration conf) throws ConnectionPoolException {
        // The tracker's wrapped data source, not the raw one, is what gets cached and handed out.
        PoolDataSource pds = poolFactory.createPool(id, conf);
        return tracker.track(pds);
    }

    private DatabasePool databasePool(DataSourceIdentifier id) throws ConfigurationDoesNotExistException {
        DatabasePool pool = load(id);
        // For example, an error entry whose errorDuration has passed is dropped and rebuilt from
        // the current configuration.
        if(pool.expired()) {
            pool = reload(id);
        }
        return pool;
    }
    
    private DataSource getPool(DataSourceIdentifier id) {
        DatabasePool pool = databasePool(id);
        if(pool.isValid()) {
            return pool.dataSource();
        } else {
            // Throws a duplicate of the cached exception instead of the cached instance itself.
            throw pool.error().duplicate();
        }
    }
    
    private DatabasePool load(final DataSourceIdentifier id) throws ConfigurationDoesNotExistException {
        final DataSourceIdentifier poolKey = id.poolIdentifier();
        try {
            // The loader runs only on a cache miss. A missing configuration escapes the loader and
            // is not cached; a ConnectionPoolException is cached as an error entry.
            DatabasePool pool = pools.get(poolKey, new Callable<DatabasePool>() {
                
                @Override
                public DatabasePool call() throws Exception {
                    try {
                        Configuration conf = poolKey.conf(confs);
                        // getPool compiles without declaring this exception, so it is unchecked
                        // and is rethrown unwrapped by the catch below.
                        if (null == conf) throw new ConfigurationDoesNotExistException(id);
                        // Validation runs inside the loader, so a validation failure becomes a
                        // cached error entry rather than an exception for the caller.
                        final Configuration validated = validateConnection(poolKey, conf);
                        return new DatabasePool(new Callable<PoolDataSource>() {
                            @Override
                            public PoolDataSource call() throws Exception {
                                // Builds the pool from the validated configuration, then runs the
                                // cross-pool view check on it.
                                PoolDataSource pds = createPool(poolKey, validated);
                                validateApexPoolConfigView(id, pds);
                                return pds;
                            }
                        });
                    } catch (ConfigurationDoesNotExistException e) {
                        throw e; // So the caller can deal with it correctly
                    } catch (ConnectionPoolException e) {
                        return new DatabasePool(e, errorDuration);
                    }
                }
            });
            return pool;
        } catch (ExecutionException | UncheckedExecutionException e) {
            Throwable cause = e.getCause();
            if(cause instanceof RuntimeException) {
                throw (RuntimeException)e.getCause();
            }
            throw new IllegalStateException(e);
        }
    }
    
    private DatabasePool reload(DataSourceIdentifier id) {
        DataSourceIdentifier poolKey = id.poolIdentifier();
        // Invalidating first makes the following load run the loader again instead of returning
        // the stale entry.
        pools.invalidate(poolKey);
        return load(id);
    }
    
    private void validateApexPoolConfigView(DataSourceIdentifier id, PoolDataSource pds) {
        PoolType type = id.poolType();
        // Only ORDS_PUBLIC_USER pools are checked; the check compares a schema-less identifier
        // with its APEX_LISTENER sibling.
        if (PoolType.ORDS_PUBLIC_USER == type) {
            DataSourceIdentifier ordsSchema = id.modify().schema(null).poolType(PoolType.ORDS_PUBLIC_USER).build();
            DataSourceIdentifier apexListenerPool = ordsSchema.modify().poolType(PoolType.APEX_LISTENER).build();

            // Passing false keeps problems with the sibling pool out of the log, though the call
            // still loads and caches that pool.
            if (isValid(apexListenerPool, false)){
                //will be valid if we get here
                DataSource ds = getPool(apexListenerPool);
                int apexListenerCount = schemaCount(ds, apexListenerPool, "select count(*) from pool_config");
                // Because schemaCount yields 0 on failure, a failed query here with a non-zero
                // listener count also triggers the message below.
                int ordsPublicUserCount = schemaCount(pds, ordsSchema, "select count(*) from ords_metadata.unified_pool_config where schema_type = 'BOTH' or schema_type = 'APEX'");

                //APEX workspaces enabled but missing from the ords_metadata.unified_pool_config view
                if (ordsPublicUserCount == 0 && apexListenerCount != 0) {
                    // The product name and abbreviation fill the command the message tells the
                    // operator to run.
                    String productName = Version.INSTANCE.getProductName();
                    StringBuilder msg = new StringBuilder();
                    msg.append ("*** The pool named: ");
                    msg.append (ordsSchema);
                    msg.append (" is reporting no APEX workspaces are enabled for RESTful Services,\n but the pool named: ");
                    msg.append (apexListenerPool);
                    msg.append (" is reporting ");
                    msg.append (apexListenerCount);           
                    msg.append (" workspaces are enabled.\n");
                    msg.append ("This implies APEX was installed after " + productName);
                    msg.append (". Please run the following command and restart " + productName +":\n");
                    msg.append ("\tjava -jar ");
                    msg.append (Version.INSTANCE.getProductAbbreviation());
                    msg.append (".war validate --database ");
                    msg.append (ordsSchema.pool());
                    msg.append ("\n");
                    msg.append ("APEX based RESTful Services, including those used to serve static resources will not function until this has been done.\n***");
                    log.severe(msg.toString());
                }
            }
        }
    }
    
    private Configuration validateConnection(DataSourceIdentifier poolIdentifier, Configuration conf) throws ConnectionPoolException {
        // Only factories built with validate true (DEFAULT and REPLAY) go through
        // ValidatedConnection, whose configuration replaces the original; CUSTOM and EMULATOR pass
        // the configuration through unchanged.
        ConnectionFactory connectionFactory = ConnectionFactory.connectionFactory(conf);
        if (connectionFactory.validate()) {
            ValidatedConnection validated = new ValidatedConnection(conf, urls);
            if (!validated.isValid()) throw new ConnectionPoolConfigurationException(poolIdentifier, conf, validated.error());
            conf = validated.conf();
        }
        return conf;
    }
    
    /**
     * Used for error entries unless the constructor replaces it with the parsed configured
     * timeout.
     */
    private TimeDuration errorDuration = TimeDuration.parse("15m");
    private final Log log;
    /**
     * Stays null when the pool manager could not be obtained in the constructor.
     */
    private volatile DatabasePoolFactory poolFactory;
    private final Cache<DataSourceIdentifier, DatabasePool> pools;
    private final JDBCResourceTracker tracker;
    private final DatabaseURLs urls;
    private final Configurations confs;

}
