/*
 * Tests that JDBCResourceTracker, once it tracks a pool, reports at the end of a request each
 * statement the request left open. Of two statements prepared in one request, the closed one goes
 * unreported, and the unclosed one yields exactly one severe message that names
 * java.sql.PreparedStatement.
 */
package oracle.dbtools.common.config.db;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCResourceTrackerTest {

    @Test
    public void reportsALeakedStatement() throws Exception {
        List<String> severe = new ArrayList<String>();
        Log log = DatabasePoolsTest.log(severe);
        JDBCResourceTracker tracker = new JDBCResourceTracker(log, true);
        DatabasePoolFactory factory = new DatabasePoolFactory(log, UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager(),
                new DatabaseURLs(), new Connections());
        PoolDataSource pool = tracker.track(factory.createPool(new DataSourceIdentifier.Builder().pool("tracked").build(),
                DatabasePoolsTest.emulator("scott")));
        tracker.startup();
        // Resources are counted between requestStartup and requestTeardown, and the report is
        // expected at the teardown.
        tracker.requestStartup();
        Connection conn = pool.getConnection();
        PreparedStatement closed = conn.prepareStatement("select 1 from dual");
        closed.executeQuery().close();
        closed.close();
        // This statement is never closed, and closing the connection afterwards does not count as
        // releasing it, so it is the single leak expected.
        conn.prepareStatement("select 2 from dual");
        conn.close();
        tracker.requestTeardown();
        tracker.shutdown();
        factory.destroyPools();

        assertEquals(1, severe.size());
        assertTrue(severe.get(0), severe.get(0).startsWith("1 resources leaked in thread: "));
        assertTrue(severe.get(0), severe.get(0).contains("java.sql.PreparedStatement"));
    }
}
