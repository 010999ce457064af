/*
 * Produces text from a Template, either parsed once from a string or read from locale-specific
 * static content, and fills it with caller values. encode returns the filled text directly and
 * always HTML-escapes the values. generate instead returns an HttpResource that renders on each
 * request, and it escapes only when the content type matches an HTML type. The resource's version
 * is a Base64 digest of the content type, the template version and the values. Keys named in
 * doNotEscape keep their raw values. The two factory methods choose which TemplateProvider backs
 * the generator, and globalProperties supplies shared version and config-folder entries.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.web.content.StaticContent;

public class TemplateResourceGenerator {

    /**
     * The content type decides whether generate escapes values, is sent as the response's
     * Content-Type header, and is the first input to the version digest.
     */
    private final CharSequence  contentType;
    private final TemplateProvider     template;
    /**
     * Keys whose values skip HTML escaping, each checked with Arrays.contains.
     */
    private final String[]      doNotEscape;
    
    private TemplateResourceGenerator(CharSequence contentType, TemplateProvider template, String... doNotEscape) {
        this.contentType    = contentType;
        this.template       = template;
        this.doNotEscape    = doNotEscape;
    }

    public String encode(LocalePreference localePreference, Map<String, String> values) {
        if (values == null) {
            throw new NullPointerException("values must not be null");
        }
        // XSS -- escape values
        values  = escape(values);
        return template.template(localePreference).encode(values);
    }
    
    public String encode(LocalePreference localePreference, String... valuePairs) {
        if (valuePairs == null) {
            throw new NullPointerException("values must not be null");
        }
        // Maps.toMap turns the pairs into a map, which then goes through the same escaping path.
        return encode(localePreference, Maps.toMap(valuePairs));
    }
    
    public HttpResource generate(LocalePreference localePreference, Map<String, String> values) {
        if (values == null) {
            throw new NullPointerException("values must not be null");
        }
        // For non-HTML types the caller's map reference is stored as given. The resource then
        // renders and digests whatever that map holds when it is used.
        if (isHtml(contentType)) {
            // XSS -- escape values
            values  = escape(values);
        }
        return new TemplateResource(localePreference, values);
    }
    
    private Map<String, String> escape(Map<String, String> values) {
        // A LinkedHashMap keeps the source map's iteration order, and the resource's version
        // digest depends on that order.
        Map<String, String> escaped = new LinkedHashMap<String, String>(values.size());

        for (String key : values.keySet()) {
            String  escapedValue    = values.get(key);

            // Example: with doNotEscape {"body"} and values {title="<b>", body="<p>"}, body stays
            // "<p>" while title goes through Text.escapeHtml.
            if (!Arrays.contains(key, doNotEscape)) {
                escapedValue    = Text.escapeHtml(values.get(key));
            }
            escaped.put(key, escapedValue);
        }
        return escaped;
    }
    
    private boolean isHtml(CharSequence contentType) {
        return ContentType.contentType(contentType).matches(ContentTypes.HTML_TYPES);
    }
    
    public static Map<String, String> globalProperties() {
        return globalProperties(new HashMap<String, String>());
    }
    
    public static Map<String, String> globalProperties(Map<String, String> properties) {
        // Writes into the given map and returns it, overwriting any existing version or
        // configFolder entries.
        properties.put("version", Version.INSTANCE.getVersion());
        properties.put("configFolder", ConfigurationFolder.INSTANCE.getFolder().getAbsolutePath());
        return  properties;
    }

    public static TemplateResourceGenerator templateFromString(CharSequence contentType, String template, String... doNotEscape) {
        return new TemplateResourceGenerator(contentType, new StringTemplateProvider(template), doNotEscape);
    }
    
    public static TemplateResourceGenerator templateFromUrl(CharSequence contentType, String templateName, String... doNotEscape) {
        return new TemplateResourceGenerator(contentType, new StaticContentProvider(templateName), doNotEscape);
    }

    private static String version(String text) {
        try {
            // The Base64 text of the template's digest serves as its version. An IOException from
            // digesting is rethrown as unrecoverable.
            return Base64.byteArrayToBase64(Digests.digest(text));
        } catch (IOException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }
    
    private class TemplateResource implements HttpResource {

        private final LocalePreference              localePreference;
        private final Map<String, String> values;
        
        public TemplateResource(LocalePreference localePreference, Map<String, String> values) {
            this.localePreference   = localePreference;
            this.values             = values;
        }

        @Override
        public Entity response(RequestEntity request) throws IOException {
            // The template is fetched and filled on every response, so a static-content template
            // is read again each time.
            String        text  = template.template(localePreference).encode(values);
            InputStream body  = StreamCopy.toInputStream(text);

            return Entities.entity(body, Entities.headers(HttpHeader.CONTENT_TYPE, contentType));
        }

        @Override
        public String version() {
            try {
                Digests.Builder     digest  = Digests.builder();

                // The content type, the template version and each value, in map order, all feed
                // one digest, so changing any of them changes the version.
                digest.digest(contentType);
                digest.digest(template.version(localePreference));
                for (String value : values.values()) {
                    digest.digest(value);
                }
                return Base64.byteArrayToBase64(digest.build());
            }
            catch (Exception e) {
                // Any failure while digesting becomes an internal-error WebException.
                throw WebException.internalError(e);
            }
        }
        
    }
    
    /**
     * Supplies, for a given locale preference, the template and a version string for that same
     * text.
     */
    private static interface TemplateProvider {
        
        Template    template(LocalePreference localePreference);
        String      version(LocalePreference localePreference);
        
    }
    
    private static class StaticContentProvider implements TemplateProvider {
        
        private final String path;
        
        StaticContentProvider(String path) {
            if (path == null) {
                throw new NullPointerException();
            }
            this.path   = path;
        }

        @Override
        public Template template(LocalePreference localePreference) {
            return new Template(text(localePreference));
        }

        @Override
        public String version(LocalePreference localePreference) {
            // Each call reads the content again and digests it afresh.
            return TemplateResourceGenerator.version(text(localePreference));
        }
        
        private String text(LocalePreference localePreference) {
            // StaticContent resolves the path for the locale. A null URI means no such resource
            // and becomes an IllegalStateException carrying the path.
            URI         uri = StaticContent.uri(localePreference, path);
            InputStream in  = null;
            
            if (uri == null) {
                throw new IllegalStateException(path);
            }
            try {
                in  = URIs.inputStream(uri);
                return StreamCopy.string(in);
            }
            catch (IOException e) {
                // Read failures become internal-error WebExceptions, and the stream is closed in
                // the finally block on both paths.
                throw WebException.internalError(e);
            }
            finally {
                Closeables.close(in);
            }
        }
        
    }
    
    private static class StringTemplateProvider implements TemplateProvider {
        
        private final Template    template;
        private final String      version;
        
        /**
         * The text is parsed and digested once here. Both methods ignore the locale preference.
         */
        StringTemplateProvider(String text) {
            this.template   = new Template(text);
            this.version    = TemplateResourceGenerator.version(text);
        }

        @Override
        public Template template(LocalePreference localePreference) {
            return template;
        }

        @Override
        public String version(LocalePreference localePreference) {
            return version;
        }
        
    }
}
