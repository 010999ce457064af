/*
 * Checks that RoleNamePattern treats only * as a wildcard, matches whole names case-sensitively
 * and accepts a leading or lone *.
 */
package oracle.dbtools.auth.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class RoleNamePatternTest {

	@Test
	public void matchesWholeNameWithWildcardOnly() {
		RoleNamePattern rule = new RoleNamePattern("SQL.*Dev(x)", new String[] {"A", "B"});
		assertEquals(Arrays.asList("A", "B"), rule.map("SQL.Dev(x)"));
		assertEquals(Arrays.asList("A", "B"), rule.map("SQL.any thing Dev(x)"));
		// The '.' is literal, so 'SQLaDev(x)' fails; the next two fail on case and on trailing
		// text.
		assertFalse(rule.map("SQLaDev(x)").iterator().hasNext());
		assertFalse(rule.map("sql.Dev(x)").iterator().hasNext());
		assertFalse(rule.map("SQL.Dev(x) 2").iterator().hasNext());
		assertEquals(Arrays.asList("C"), new RoleNamePattern("*Developer", new String[] {"C"}).map("SQL Developer"));
		assertEquals(Arrays.asList("C"), new RoleNamePattern("*", new String[] {"C"}).map("Guest"));
	}
}
