package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.config.AsAssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A test connection made with a pool's configuration before the pool is made: it opens and closes
 * one connection.
 */
class ValidatedConnection {

    ValidatedConnection(Configuration conf, DatabaseURLs urls) {
        this.conf = conf;
        Properties props = AssociativeArrays.asProperties(AsAssociativeArray.asAssociativeArray(conf));
        String user = conf.get(DatabaseConstants.DB_USERNAME);
        String password = conf.get(DatabaseConstants.DB_PASSWORD);
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        SQLException failure = null;
        try {
            String url = urls.getURL(conf);
            if (url == null) {
                throw new SQLException("No database URL is configured (" + DatabaseConstants.DB_CONNECTION_TYPE + ": "
                        + conf.get(DatabaseConstants.DB_CONNECTION_TYPE) + ")");
            }
            Connection conn = DriverManager.getConnection(url, props);
            conn.close();
        } catch (SQLException e) {
            failure = e;
        }
        this.error = failure;
    }

    boolean isValid() {
        return error == null;
    }

    /**
     * Why the connection failed; null when it did not.
     */
    SQLException error() {
        return error;
    }

    /**
     * The configuration to make the pool with.
     */
    Configuration conf() {
        return conf;
    }

    private final Configuration conf;
    private final SQLException error;
}
