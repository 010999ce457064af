package oracle.dbtools.standalone;

import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves the HTML pages and other files of the document root; Jetty's resource handling, with
 * the welcome files and types that the standalone server sets on it.
 */
class HTMLResourceHandler extends ResourceHandler {
}
