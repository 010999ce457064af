/*
 * Tests OracleSql.parse: named binds become positional "?" only outside string literals, quoted
 * identifiers, q-quotes and comments, and PL/SQL blocks and container or instance administration
 * are marked as having no effect.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OracleSqlTest {

    @Test
    public void namedBindsBecomePositionalOutsideLiteralsAndComments() {
        OracleSql sql = OracleSql.parse("select ':a', \"x:b\", q'[it's :c]' from t -- :d\n where x = :Name /* :e */ and y = ? and z = :name and t::date");
        // The q'[...]' literal is rewritten as an ordinary literal with its quote doubled, and the
        // "::" of a cast is not taken as a bind.
        assertEquals("select ':a', \"x:b\", 'it''s :c' from t -- :d\n where x = ? /* :e */ and y = ? and z = ? and t::date", sql.text());
        // One entry per "?" in order: named binds upper-cased, so :Name and :name both give NAME,
        // and null for a plain "?".
        assertEquals(Arrays.asList("NAME", null, "NAME"), sql.binds());
        assertFalse(sql.noEffect());
    }

    @Test
    public void plsqlAndContainerAdministrationHaveNoEffect() {
        for (String text : new String[] { "begin x := :1; end;", " DECLARE n number; begin null; end;", "alter session set container=cdb$root",
                "create pluggable database p", "drop PLUGGABLE database p", "ADMINISTER KEY MANAGEMENT SET KEYSTORE CLOSE", "shutdown immediate" }) {
            assertTrue(text, OracleSql.parse(text).noEffect());
        }
        // A keyword counts only as the statement's start, so a table named begin_x, an ALTER TABLE
        // and 'begin' inside a literal all have effect.
        for (String text : new String[] { "create table begin_x (a number)", "alter table t add (b number)", "select 'begin' from dual" }) {
            assertFalse(text, OracleSql.parse(text).noEffect());
        }
    }
}
