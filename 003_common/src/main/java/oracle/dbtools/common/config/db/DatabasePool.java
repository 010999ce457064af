package oracle.dbtools.common.config.db;

import java.util.concurrent.Callable;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.util.TimeDuration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The cached state of one pool: either its data source, or the error that stopped it being made,
 * which expires after a while so that the pool is tried again.
 */
class DatabasePool {

    /**
     * Makes the pool now. If making it fails, this entry holds the error for
     * {@link #DEFAULT_ERROR_DURATION}.
     */
    DatabasePool(Callable<PoolDataSource> factory) {
        PoolDataSource pds = null;
        ConnectionPoolException error = null;
        try {
            pds = factory.call();
        } catch (ConnectionPoolException e) {
            error = e;
        } catch (Exception e) {
            error = new ConnectionPoolException(ServiceUnavailableError.INVALID_CONFIGURATION, null, "The database pool could not be created: " + e, e);
        }
        this.dataSource = pds;
        this.error = error;
        this.expires = error == null ? Long.MAX_VALUE : System.currentTimeMillis() + DEFAULT_ERROR_DURATION.toMillis();
    }

    /**
     * A failed pool, tried again after the duration.
     */
    DatabasePool(ConnectionPoolException e, TimeDuration errorDuration) {
        this.dataSource = null;
        this.error = e;
        this.expires = System.currentTimeMillis() + errorDuration.toMillis();
    }

    boolean isValid() {
        return error == null;
    }

    /**
     * Why the pool could not be made; null for a valid pool.
     */
    ConnectionPoolException error() {
        return error;
    }

    PoolDataSource dataSource() {
        return dataSource;
    }

    /**
     * True for a failed pool whose error duration has passed; a valid pool never expires.
     */
    boolean expired() {
        return error != null && System.currentTimeMillis() >= expires;
    }

    private static final TimeDuration DEFAULT_ERROR_DURATION = TimeDuration.parse("15m");
    private final PoolDataSource dataSource;
    private final ConnectionPoolException error;
    private final long expires;
}
