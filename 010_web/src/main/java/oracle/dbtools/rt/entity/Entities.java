/*
 * Static factories for Entity, the body and headers that HttpResource.response returns.
 */
package oracle.dbtools.rt.entity;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import oracle.dbtools.rt.web.HttpHeader;

/**
 * Builds {@link Entity} instances.
 */
public final class Entities {

    public static Entity entity(InputStream body, Map<String, String> headers) {
        return new Entity(body, headers);
    }

    public static Map<String, String> headers(HttpHeader name, CharSequence value) {
        // The map has one entry and cannot be modified; for example, CONTENT_TYPE gives the key
        // Content-Type.
        return Collections.singletonMap(name.toString(), value.toString());
    }

    private Entities() {
    }
}
