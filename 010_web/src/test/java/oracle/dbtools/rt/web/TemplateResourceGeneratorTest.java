/*
 * Exercises TemplateResourceGenerator built from string templates. encode must HTML-escape each
 * substituted value except the names listed after the template, and must leave a placeholder with
 * no value as written. generate must escape only under an HTML media type and must report that
 * type as the Content-Type header. The resource version must follow the substituted values.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.rt.entity.Entity;

public class TemplateResourceGeneratorTest {

    @Test
    public void encodeEscapesEveryValueButTheListedOnes() {
        TemplateResourceGenerator generator = TemplateResourceGenerator.templateFromString("text/plain",
            "<p>${name}</p>${body}${unknown}", "body");
        // Traced: <, > and & each become an entity, while body's markup passes through unchanged
        // and ${unknown} stays as written.
        assertEquals("<p>&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;</p><i>raw</i>${unknown}",
            generator.encode(LocalePreference.DEFAULT, "name", "<b>Tom & Jerry</b>", "body", "<i>raw</i>"));
    }

    @Test
    public void generateEscapesOnlyForHtmlAndVersionFollowsTheValues() throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("name", "<b>");
        HttpResource html = TemplateResourceGenerator.templateFromString("text/html; charset=UTF-8", "${name}").generate(LocalePreference.DEFAULT, values);
        // Same template and values as html, but under text/plain the "<b>" value must stay
        // unescaped.
        HttpResource text = TemplateResourceGenerator.templateFromString("text/plain", "${name}").generate(LocalePreference.DEFAULT, values);

        Entity entity = html.response(null);
        assertEquals("&lt;b&gt;", StreamCopy.string(entity.body()));
        assertEquals(Collections.singletonMap("Content-Type", "text/html; charset=UTF-8"), entity.headers());
        assertEquals("<b>", StreamCopy.string(text.response(null).body()));

        HttpResource other = TemplateResourceGenerator.templateFromString("text/html; charset=UTF-8", "${name}")
            .generate(LocalePreference.DEFAULT, Collections.singletonMap("name", "<i>"));
        // A fresh generator with an equal template and values must give the same version, while
        // other's "<i>" must change it.
        assertEquals(html.version(), TemplateResourceGenerator.templateFromString("text/html; charset=UTF-8", "${name}")
            .generate(LocalePreference.DEFAULT, values).version());
        assertNotEquals(html.version(), other.version());
    }
}
