/*
 * Unit tests of PathTemplateMatcher.match for parameter segments, literal segments with trailing
 * slashes, and a final * segment. A match returns the map of parameters in template order, and a
 * mismatch returns null.
 */
package oracle.dbtools.http.entrypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class PathTemplateMatcherTest {

    @Test
    public void parametersTakeOneNonEmptySegment() {
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("objecttype", "table");
        expected.put("request", "columns");
        // Both strings split into the same eight pieces, with the first and last empty, so the two
        // parameters are bound in the order they appear in the template.
        assertEquals(expected, PathTemplateMatcher.match("/_sdw/services/objects/:objecttype/browser/:request/",
            "/_sdw/services/objects/table/browser/columns/"));
        // An empty segment cannot fill :type, and an extra segment makes the segment counts
        // differ.
        assertNull(PathTemplateMatcher.match("/objects/:type/", "/objects//"));
        assertNull(PathTemplateMatcher.match("/objects/:type/", "/objects/a/b/"));
    }

    @Test
    public void literalSegmentsAndTrailingSlashMustBeEqual() {
        assertEquals(Collections.emptyMap(), PathTemplateMatcher.match("/_sdwservices/clone_pdb", "/_sdwservices/clone_pdb"));
        // The template's trailing slash gives it one more segment than the path, so the counts
        // differ and the result is null.
        assertNull(PathTemplateMatcher.match("/_sdwservices/autotrace/", "/_sdwservices/autotrace"));
        assertNull(PathTemplateMatcher.match("/_sdwservices/clone_pdb", "/_sdwservices/clone_pdb/"));
        assertNull(PathTemplateMatcher.match("/_sdwservices/clone_pdb", "/_sdwservices/Clone_pdb"));
    }

    @Test
    public void lastStarTakesTheRestOfThePath() {
        assertEquals(Collections.emptyMap(), PathTemplateMatcher.match("/_sdw/services/debug/query/*", "/_sdw/services/debug/query/"));
        assertEquals(Collections.emptyMap(), PathTemplateMatcher.match("/_sdw/services/debug/query/*", "/_sdw/services/debug/query/a/b"));
        // Without the slash after query, the path has five pieces against the template's six, so
        // there is nothing left for the * to take.
        assertNull(PathTemplateMatcher.match("/_sdw/services/debug/query/*", "/_sdw/services/debug/query"));
    }
}
