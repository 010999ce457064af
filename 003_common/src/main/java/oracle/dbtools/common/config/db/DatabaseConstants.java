/*
 * Holds the string keys used to look up database pool settings in a Configuration, plus a few
 * fixed values such as connection type, driver type and cache type names. Keys starting with "db."
 * cover credentials, addressing and acquire retries, and keys starting with "jdbc." cover pool
 * data source attributes.
 */
package oracle.dbtools.common.config.db;

public class DatabaseConstants {
    public final static String CACHETYPE_EXPIRE = "expire";
    public final static String CACHETYPE_LRU = "lru";
    public final static String CONN_TYPE_BASIC  = "basic";
    public final static String CONN_TYPE_CUSTOMURL  = "customurl";
    public final static String CONN_TYPE_TNS = "tns";
    public final static String DRIVERTYPE_OCI8 = "oci8";
    public final static String DRIVERTYPE_THIN = "thin";
    public final static String DEBUG_TRACK_RESOURCES = "debug.trackResources";
    /**
     * Injected into DatabasePools as duration text and parsed with TimeDuration.parse; it sets how
     * long a cached pool error is kept before the pool is loaded again.
     */
    public final static String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
    public final static String DB_USERNAME = "db.username";
    public final static String DB_PASSWORD = "db.password";
    public final static String DB_HOST = "db.hostname";
    public final static String DB_PORT = "db.port";
    public final static String DB_SID = "db.sid";
    public final static String DB_SERVICENAME = "db.servicename";
    public final static String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
    public final static String DB_TNSALIASNAME = "db.tnsAliasName";
    public final static String DB_TNSDIRECTORY = "db.tnsDirectory";
    public final static String DB_CUSTOMURL = "db.customURL";
    public final static String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";
    public final static String DB_CONNECTION_TYPE = "db.connectionType";
    public final static String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";
    public final static String DB_COMMON_CDB_POOL = "db.commonCDBPool";
    /**
     * Value is a comma-delimited list of schema names; DatabasePoolFactory upper-cases each name
     * into a set and hands the set to the connection labeling callback.
     */
    public final static String DB_BLACK_LIST_USERS = "db.proxyBlackList";
    
    public final static String APPLICATION_NAME="apex"; //$NON-NLS-1$
    
    //JDBC oracle.jdbc.pool.OracleDataSource attributes
    public final static String JDBC_CONNECTION_FACTORY = "jdbc.connectionFactory";
    /**
     * When the connection factory key is absent or matches no moniker, the presence of this key
     * selects the custom factory, whose class name is then taken from this key's value.
     */
    public final static String JDBC_DRIVER_NAME = "jdbc.driverName";
    public final static String JDBC_DRIVERTYPE = "jdbc.DriverType";
    /**
     * Defaults applied by DatabasePoolFactory when these keys are absent: inactivity 1800, initial
     * 3, reuse count 1000, max 10, statements 10, min 2.
     */
    public final static String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
    public final static String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
    public final static String JDBC_MAX_ROWS = "jdbc.maxRows";
    public final static String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";
    public final static String JDBC_MAXLIMIT = "jdbc.MaxLimit";
    public final static String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
    public final static String JDBC_MINLIMIT = "jdbc.MinLimit";
    public final static String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
    /**
     * AbandonedConnectionTimeout is a deprecated property which if used sets the property
     * of the pool data source of the same name. It is kept for backward compatibility.
     */
    @Deprecated
    public final static String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";
    
    //JDBC UCP attributes
    public final static String JDBC_ONS_ENABLED = "jdbc.enableONS";
    public final static String JDBC_ONS_CONFIG = "jdbc.ONSConfig";

    public final static String JDBC_UCP_ENABLED = "jdbc.ucp.enableJMX";

    //Retry failed connection
    public final static String DB_ACQUIRE_RETRY_COUNT = "db.acquireRetryCount";
    public final static String DB_ACQUIRE_BACK_OFF_INTERVAL = "db.aquireBackOffInterval";
    public final static String DB_ACQUIRE_MAXIMUM_INTERVAL = "db.acquireMaximumInterval";
    
}
