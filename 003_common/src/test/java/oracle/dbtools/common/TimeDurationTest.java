/*
 * Checks that TimeDuration.parse reads a whole number with an optional unit (ms, s, m, h, d, any
 * case, blanks around) into milliseconds, and rejects any other text with
 * IllegalArgumentException.
 */
package oracle.dbtools.common;

import static org.junit.Assert.*;

import org.junit.Test;

import oracle.dbtools.common.util.TimeDuration;

public class TimeDurationTest {

    @Test
    public void parsesNumberAndUnit() {
        assertEquals(15 * 60 * 1000L, TimeDuration.parse("15m").toMillis());
        assertEquals(100L, TimeDuration.parse("100ms").toMillis());
        // A number without a unit counts as milliseconds, so "100" and "100ms" give the same 100.
        assertEquals(100L, TimeDuration.parse("100").toMillis());
        assertEquals(2000L, TimeDuration.parse(" 2 S ").toMillis());
        assertEquals(3 * 3600 * 1000L, TimeDuration.parse("3h").toMillis());
        assertEquals(86400 * 1000L, TimeDuration.parse("1d").toMillis());
        for (String bad : new String[] { "", "m", "15x", "1.5m", "-1s", "15 minutes" }) {
            try {
                TimeDuration.parse(bad);
                // Reached only if the bad text parsed; the message names that text.
                fail(bad);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
