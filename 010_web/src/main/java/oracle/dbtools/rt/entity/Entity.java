package oracle.dbtools.rt.entity;

import java.io.InputStream;
import java.util.Map;

/**
 * The body and headers of an HTTP message.
 */
public final class Entity {

    Entity(InputStream body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public InputStream body() {
        return body;
    }

    /**
     * Header name to value.
     */
    public Map<String, String> headers() {
        return headers;
    }

    private final InputStream body;
    private final Map<String, String> headers;
}
