/*
 * Tests DatabasePools against the emulated database. The first test checks that a configured pool
 * starts without severe log messages, hands out connections whose session user is the configured
 * or proxy user, refuses black-listed proxy users and unknown pools, and leaves no pool registered
 * after shutdown. The second checks how DataSourceIdentifier lowers pool names, takes the pool
 * type from a name suffix and reduces to its pool. The helpers build emulator pool configurations,
 * a Log that records severe messages, and a query of the session user; the other tests of the
 * package reuse the first two.
 */
package oracle.dbtools.common.config.db;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

public class DatabasePoolsTest {

    @Test
    public void configuredPoolsStartAndGiveWorkingConnections() throws Exception {
        List<String> severe = new ArrayList<String>();
        Log log = log(severe);
        Map<String, Configuration> confs = new LinkedHashMap<String, Configuration>();
        confs.put("defaults", new ConfigurationMap(Collections.<String, String>emptyMap()));
        confs.put("hr", emulator("hr", "db.proxyBlackList", "sys, System"));
        DatabasePools pools = new DatabasePools(log, new Configurations(confs), new DatabaseURLs(), new Connections(),
                new JDBCResourceTracker(log, confs.get("defaults")), "15m");
        pools.startup();
        // Any severe message logged while the pools start lands in this list, so a pool that
        // failed to start fails the test with its message shown.
        assertEquals(Collections.emptyList(), severe);

        // The pool is asked for as "HR" while its configuration is keyed "hr"; identifiers lower
        // their pool names, as the second test shows, so the lookup finds it.
        PoolDataSource ds = (PoolDataSource) pools.dataSource(new DataSourceIdentifier.Builder().pool("HR").schema("X").build());
        // An unlabeled borrow runs as the configured db.username, which the database reports in
        // upper case.
        assertEquals("HR", user(ds.getConnection()));
        // a labeled borrow runs in a proxy session of the user; black-listed users are refused
        Properties labels = new Properties();
        labels.setProperty(Connections.PROXY_USER_NAME, "scott");
        // "scott" is not black-listed, so the labeling callback opens a proxy session and the
        // session user becomes SCOTT.
        assertEquals("SCOTT", user(ds.getConnection(labels)));
        // The black list is configured as "sys, System" but checked against the upper-cased label,
        // so "system" is refused: configure returns false and the borrow fails with SQLException.
        labels.setProperty(Connections.PROXY_USER_NAME, "system");
        try {
            ds.getConnection(labels).close();
            fail("proxy session of a black-listed user");
        } catch (SQLException e) {
            // expected
        }

        DataSourceIdentifier missing = new DataSourceIdentifier.Builder().pool("nope").build();
        // A pool with no configuration is not valid, and asking for its data source throws an
        // exception carrying CONFIGURATION_DOES_NOT_EXIST.
        assertFalse(pools.isValid(missing, true));
        try {
            pools.dataSource(missing);
            fail("pool without configuration");
        } catch (ConfigurationDoesNotExistException e) {
            assertEquals(ServiceUnavailableError.CONFIGURATION_DOES_NOT_EXIST, e.error());
        }
        pools.shutdown();
        // The pool manager is a process-wide singleton, so any pool left registered after shutdown
        // would show here and could also affect later tests.
        assertEquals(0, UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPoolNames().length);
    }

    @Test
    public void identifiersNormalisePoolNamesAndReduceToTheirPool() {
        DataSourceIdentifier pu = new DataSourceIdentifier.Builder().pool("My.Pool_pu").schema("HR").build();
        // The "_pu" suffix of the name sets the pool type to ORDS_PUBLIC_USER, and the whole name
        // is lowered to "my.pool_pu".
        assertEquals(PoolType.ORDS_PUBLIC_USER, pu.poolType());
        assertEquals("my.pool_pu", pu.poolIdentifier().toString());
        // Naming the base pool "my.pool" with the type given explicitly yields an equal
        // identifier; changing the type to APEX_LISTENER swaps the suffix to "_al".
        assertEquals(new DataSourceIdentifier.Builder().pool("my.pool").poolType(PoolType.ORDS_PUBLIC_USER).build(), pu.poolIdentifier());
        assertEquals("my.pool_al", pu.modify().poolType(PoolType.APEX_LISTENER).build().pool());
    }

    /** A pool configuration of the emulated database for the user, with extra key, value pairs. */
    static Configuration emulator(String user, String... more) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("jdbc.connectionFactory", "emulator");
        values.put("db.username", user);
        values.put("jdbc.MaxLimit", "2");
        // The extra arguments are read as key, value pairs, so they must come in an even count.
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        return new ConfigurationMap(values);
    }

    /** A log that records its severe messages. */
    static Log log(final List<String> severe) {
        // Every Log method goes to this handler: only severe records its first argument, and the
        // others return false where the result is boolean and null otherwise.
        return (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class }, (proxy, method, args) -> {
            if ("severe".equals(method.getName())) {
                severe.add(String.valueOf(args[0]));
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    /** The session user of the connection, which is then closed. */
    private static String user(Connection conn) throws SQLException {
        // The connection is taken into the resource list so it is closed even when the query
        // fails; under a proxy session SESSION_USER reports the proxy user.
        try (Connection c = conn; ResultSet rs = c.createStatement().executeQuery("select sys_context('USERENV', 'SESSION_USER') from dual")) {
            rs.next();
            return rs.getString(1);
        }
    }
}
