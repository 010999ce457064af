package oracle.dbtools.rt.web.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * Finds static content (templates) on the class path. For each preferred locale, in order, the
 * variants {@code name_lang_COUNTRY.ext} and {@code name_lang.ext} are tried, then
 * {@code name.ext} itself.
 */
public final class StaticContent {

    /**
     * The URI of the content for the path (relative to the class-path root; a leading slash is
     * ignored), or null when there is none.
     */
    public static URI uri(LocalePreference localePreference, String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StaticContent.class.getClassLoader();
        }
        for (String name : candidates(localePreference, path.startsWith("/") ? path.substring(1) : path)) {
            URL url = loader.getResource(name);
            if (url != null) {
                try {
                    return url.toURI();
                }
                catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    static List<String> candidates(LocalePreference localePreference, String name) {
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String base = dot > slash ? name.substring(0, dot) : name;
        String extension = dot > slash ? name.substring(dot) : "";
        List<String> names = new ArrayList<String>();
        if (localePreference != null) {
            for (Locale locale : localePreference.locales()) {
                if (!locale.getCountry().isEmpty()) {
                    names.add(base + "_" + locale.getLanguage() + "_" + locale.getCountry() + extension);
                }
                if (!locale.getLanguage().isEmpty()) {
                    names.add(base + "_" + locale.getLanguage() + extension);
                }
            }
        }
        names.add(name);
        return names;
    }

    private StaticContent() {
    }
}
