package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;

/**
 * Labeling of pooled connections: a connection borrowed with the label {@value #PROXY_USER_NAME}
 * runs in a proxy session of that user.
 */
@Provides
@ApplicationScoped
public class Connections {

    /**
     * The label naming the user whose proxy session a pooled connection runs.
     */
    public static final String PROXY_USER_NAME = "PROXY_USER_NAME";

    @Inject
    public Connections() {
    }

    /**
     * The labeling callback of a pool.
     *
     * @param retries How opening a proxy session is retried
     * @param schemaBlackList The upper-case names of the users that no proxy session is opened for
     */
    public ConnectionLabelingCallback callback(RetryStrategy retries, Set<String> schemaBlackList) {
        return new ProxyLabeling(retries, new TreeSet<String>(schemaBlackList));
    }

    private static final class ProxyLabeling implements ConnectionLabelingCallback {

        ProxyLabeling(RetryStrategy retries, Set<String> blackList) {
            this.retries = retries;
            this.blackList = blackList;
        }

        /**
         * 0 for the same proxy user, 1 for a connection without a proxy session (one is opened),
         * otherwise the connection cannot be used.
         */
        @Override
        public int cost(Properties reqLabels, Properties currentLabels) {
            String requested = reqLabels.getProperty(PROXY_USER_NAME);
            String current = currentLabels.getProperty(PROXY_USER_NAME);
            if (requested == null ? current == null : requested.equalsIgnoreCase(current)) {
                return 0;
            }
            return current == null ? 1 : Integer.MAX_VALUE;
        }

        @Override
        public boolean configure(Properties reqLabels, Object conn) {
            final String user = reqLabels.getProperty(PROXY_USER_NAME);
            if (user == null) {
                return true;
            }
            if (blackList.contains(user.toUpperCase(Locale.ROOT))) {
                return false;
            }
            try {
                final OracleConnection oracle = conn instanceof OracleConnection ? (OracleConnection) conn
                        : ((Connection) conn).unwrap(OracleConnection.class);
                final Properties props = new Properties();
                props.setProperty(PROXY_USER_NAME, user);
                retries.retry(new Callable<Void>() {
                    @Override
                    public Void call() throws SQLException {
                        oracle.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, props);
                        return null;
                    }
                });
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private final RetryStrategy retries;
        private final Set<String> blackList;
    }
}
