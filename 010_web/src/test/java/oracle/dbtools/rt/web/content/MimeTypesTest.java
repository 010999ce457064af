/*
 * Checks that MimeTypes finds the media type from the extension of a path or a bare file name, and
 * gives null for an unknown extension.
 */
package oracle.dbtools.rt.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MimeTypesTest {

    @Test
    public void knownExtensionGivesItsTypeUnknownGivesNull() {
        assertEquals("text/css", MimeTypes.get("/i/css/app.css").mediaType());
        assertEquals("text/html", MimeTypes.get("index.html").mediaType());
        assertNull(MimeTypes.get("archive.nosuchextension"));
    }
}
