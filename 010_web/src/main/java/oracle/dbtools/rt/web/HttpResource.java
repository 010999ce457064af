package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * A resource that renders itself as an HTTP response.
 */
public interface HttpResource {

    Entity response(RequestEntity request) throws IOException;

    /**
     * A tag that changes whenever the rendered content does.
     */
    String version();
}
