/*
 * Tests the emulated Oracle database reached through DriverManager. It covers Oracle SQL with
 * named and positional binds, seeded dictionary and metadata views, statements accepted without
 * effect, file databases that keep committed data across connections, and an Oracle thin URL sent
 * on to the emulator through the oracle.jdbc.url system property. Results are compared as one
 * blank-separated string built by rows.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

public class OracleEmulatorTest {

    @Test
    public void runsOracleSqlWithNamedBindsAndSeededViews() throws SQLException {
        try (Connection conn = DriverManager.getConnection(OracleEmulator.url(), "scott", "any")) {
            // The program casts to OracleConnection for proxy sessions and named binds, so the
            // emulator must hand out that type.
            assertTrue(conn instanceof OracleConnection);
            conn.createStatement().execute("create table emp (id number primary key, name varchar2(20))");
            PreparedStatement insert = conn.prepareStatement("insert into emp (id, name) values (:id, :name)");
            // Named placeholders can also be set by position, in order of appearance: :id is 1 and
            // :name is 2.
            insert.setInt(1, 1);
            insert.setString(2, "KING");
            insert.executeUpdate();
            ((OraclePreparedStatement) insert).setObjectAtName("name", "BLAKE");
            ((OraclePreparedStatement) insert).setObjectAtName("ID", 2);
            // The named sets above match names without regard to case, as "ID" binds :id, on the
            // same statement that was bound by position before.
            insert.executeUpdate();
            OraclePreparedStatement query = (OraclePreparedStatement) conn
                    .prepareStatement("select name || ':x' from emp where name = :name or id = :id order by id");
            query.setObjectAtName("name", "KING");
            query.setObjectAtName("id", 2);
            // KING matches by name and BLAKE by id, ordered by id; || concatenates as in Oracle.
            assertEquals("KING:x BLAKE:x", rows(query.executeQuery()));

            // CURRENT_USER and ALL_USERS report the login user upper-cased, and V$INSTANCE reports
            // a version whose major part agrees with the driver metadata.
            assertEquals("SCOTT SCOTT 19.0.0.0.0", rows(conn.createStatement().executeQuery(
                    "select sys_context('USERENV', 'CURRENT_USER'), u.username, i.version from all_users u, v$instance i"
                            + " where u.username = sys_context('USERENV','SESSION_USER')")));
            assertEquals(19, conn.getMetaData().getDatabaseMajorVersion());
            // USER_TAB_COLUMNS lists the created table's columns upper-cased and in declaration
            // order.
            assertEquals("ID NAME", rows(conn.createStatement().executeQuery(
                    "select column_name from user_tab_columns where table_name = 'EMP' order by column_id")));

            // rows the program writes are what the metadata views show
            conn.createStatement().execute("insert into ords_metadata.ords_url_mappings (id, pattern) values (7, 'hr')");
            // The schema row points at url mapping 7, so USER_ORDS_SCHEMAS shows SCOTT with that
            // mapping's pattern.
            conn.createStatement().execute("insert into ords_metadata.ords_schemas (id, parsing_schema, url_mapping_id) values (7, 'SCOTT', 7)");
            assertEquals("SCOTT hr", rows(conn.prepareStatement("select PARSING_SCHEMA, PATTERN from USER_ORDS_SCHEMAS").executeQuery()));

            // PL/SQL and container administration are accepted without effect
            assertFalse(conn.prepareCall("begin ? := resolve(p_user => ?); end;").execute());
            // execute returns false and executeUpdate returns 0, as for statements with no result
            // set and no rows.
            assertFalse(conn.createStatement().execute("alter session set container = pdb1"));
            assertEquals(0, conn.createStatement().executeUpdate("CREATE PLUGGABLE DATABASE pdb1 ADMIN USER a IDENTIFIED BY b"));
            // V$PDBS still lists only PDB$SEED after the CREATE PLUGGABLE DATABASE above, which
            // shows that the creation had no effect.
            assertEquals("PDB$SEED", rows(conn.createStatement().executeQuery("select name from v$pdbs")));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileDatabaseKeepsWhatWasCommittedAndIsSeededOnce() throws SQLException {
        // A colon and a path after the emulator URL select a database kept in files at that path,
        // apart from the one behind the bare URL.
        String url = OracleEmulator.url() + ":" + folder.getRoot().toPath().resolve("demo");
        try (Connection conn = DriverManager.getConnection(url, "demo", "any")) {
            conn.createStatement().execute("create table items (name varchar2(20))");
            conn.createStatement().execute("insert into items values ('cherry')");
            conn.createStatement().execute("insert into ords_metadata.ords_url_mappings (id, pattern) values (7, 'demo')");
        }
        try (Connection conn = DriverManager.getConnection(url, "demo", "any")) {
            // A second connection to the same path sees the row written by the first.
            assertEquals("cherry", rows(conn.createStatement().executeQuery("select name from items")));
            // Only the row inserted before is listed, so opening the file database again did not
            // seed the metadata tables a second time.
            assertEquals("demo", rows(conn.createStatement().executeQuery("select pattern from ords_metadata.ords_url_mappings")));
        }
        try (Connection conn = DriverManager.getConnection(OracleEmulator.url(), "demo", "any")) {
            // The bare URL does not see ITEMS, so the file database and the bare one are separate.
            assertEquals("", rows(conn.createStatement().executeQuery("select table_name from all_tab_columns where table_name = 'ITEMS'")));
        }
    }

    @Test
    public void standInDriverHandsOracleUrlsOnToTheEmulator() throws SQLException {
        String url = "jdbc:oracle:thin:@//localhost:1521/orcl";
        // Cleared first so that a value left by another test cannot hide the failure expected
        // next.
        System.clearProperty("oracle.jdbc.url");
        try {
            DriverManager.getConnection(url, "hr", "hr").close();
            fail("connected without oracle.jdbc.url");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("oracle.jdbc.url"));
        }
        // With the property pointing to the emulator, the thin URL connects there as HR.
        System.setProperty("oracle.jdbc.url", OracleEmulator.url());
        try (Connection conn = DriverManager.getConnection(url, "hr", "hr")) {
            ((OracleConnection) conn).openProxySession(OracleConnection.PROXYTYPE_USER_NAME, props("PROXY_USER_NAME", "scott"));
            // Under the proxy session the session user is SCOTT, and PROXY_USER reports HR, the
            // user who logged in.
            assertEquals("SCOTT HR", rows(conn.createStatement().executeQuery(
                    "select sys_context('USERENV','SESSION_USER'), sys_context('USERENV','PROXY_USER') from dual")));
        } finally {
            // Cleared in finally so that later tests do not inherit the redirection.
            System.clearProperty("oracle.jdbc.url");
        }
    }

    static java.util.Properties props(String key, String value) {
        java.util.Properties props = new java.util.Properties();
        props.setProperty(key, value);
        return props;
    }

    /** The rows' values, separated by blanks. */
    static String rows(ResultSet rs) throws SQLException {
        StringBuilder b = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i) {
                // A blank goes before every value but the very first, so values of a row and
                // successive rows are all separated by single blanks, and a result with no rows
                // gives "".
                b.append(b.length() == 0 ? "" : " ").append(rs.getString(i));
            }
        }
        rs.close();
        return b.toString();
    }
}
