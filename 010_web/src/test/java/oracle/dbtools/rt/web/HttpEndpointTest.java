/*
 * Starts an embedded Jetty server with the web application's listener and its endpoint under
 * /ords, then sends real HTTP requests to it. Hello and TestMappings are found as services, so
 * requests under /test are mapped and then dispatched by template, method and privilege. Each test
 * gets a new server and a new temporary configuration folder. The transport check is a
 * process-wide flag, so the test that sets it also restores it.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.URLMappingLoader;

/**
 * The web application as the standalone server deploys it: SCListener and HttpEndpoint at /* in
 * Jetty, with {@code config.dir} set to the parent of the configuration folder.
 */
public class HttpEndpointTest {

    /**
     * Listed in the test's META-INF/provides.list.
     */
    @Provides
    @Dispatches({ @PathTemplate(value = "/hello/:name", methods = "GET"), @PathTemplate(value = "/admin/", requiresPrivilege = "admin") })
    public static class Hello extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            // Prints the path that the mapping leaves below /test, for example /hello/bob for
            // /ords/test/hello/bob, which the tests compare against.
            response.getWriter().print("hello " + request.getPathInfo());
        }
    }

    /**
     * Maps {@code /test/...} to a target without services. Listed in the test's
     * META-INF/provides.list.
     */
    @Provides
    public static class TestMappings implements URLMappingLoader {

        @Override
        public URLMapping load(ServletRequest request) {
            // Only requests that the mapper matches, such as /test/... in these tests, get a
            // mapping; for any other request load returns null, so the next loader is asked.
            final RequestMapper mapper = new RequestMappers().basePath("test");
            return !mapper.matches(request) ? null : new URLMappingBase(mapper) {
                @Override
                public Builder modify() {
                    throw new UnsupportedOperationException();
                }

                @Override
                protected void addServices(ServletRequest request, Services.Builder services) {
                }
            };
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private String base;

    @Before
    public void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Listens only on the loopback address; no port is set, so one is chosen when the server
        // starts.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        // The configuration folder is resolved under this parent, which the first test checks as
        // <config.dir>/ords.
        context.setInitParameter("config.dir", folder.getRoot().getAbsolutePath());
        context.setAttribute("security.verifySSL", false);
        context.addEventListener(new SCListener());
        context.addServlet(HttpEndpoint.class, "/*");
        server.setHandler(context);
        server.start();
        // The chosen port is known only after start, which is why the base URL is built here.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/ords";
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void unmatchedPathGivesThe404Page() throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(base + "/nothing").openConnection();
        // No loader maps /nothing, so the request ends as a NotFoundException that is rendered as
        // an HTML page naming the path.
        assertEquals(404, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        String page = text(connection.getErrorStream());
        assertTrue(page, page.contains("<h1>404 Not Found</h1>") && page.contains("/nothing"));
        // the folder that the command line binds: <config.dir>/<name>
        assertEquals(new File(folder.getRoot(), "ords"), ConfigurationFolder.INSTANCE.getFolder());
        assertFalse(Requests.verifyTransport());
    }

    @Test
    public void requestsGoToTheServletWhoseTemplateAndMethodMatch() throws Exception {
        HttpURLConnection get = (HttpURLConnection)new URL(base + "/test/hello/bob").openConnection();
        assertEquals(200, get.getResponseCode());
        // The servlet sees the path below the /test mapping, not the full request path.
        assertEquals("hello /hello/bob", text(get.getInputStream()));

        HttpURLConnection post = (HttpURLConnection)new URL(base + "/test/hello/bob").openConnection();
        post.setRequestMethod("POST");
        // /hello/:name handles only GET, and /admin/ does not match this path, so no servlet takes
        // the POST and the answer is 404.
        assertEquals(404, post.getResponseCode());

        // no user is authenticated, so a privileged template is refused with a challenge
        HttpURLConnection admin = (HttpURLConnection)new URL(base + "/test/admin/").openConnection();
        assertEquals(401, admin.getResponseCode());
        assertTrue(admin.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
    }

    @Test
    public void plainHttpIsRefusedWhileTheTransportIsVerified() throws Exception {
        // The flag is static and shared by the whole process, so it is reset in finally to keep
        // the other tests on plain HTTP.
        Requests.verifyTransport(true);
        try {
            // The 403 comes from the check at the very start of request handling, before any
            // mapping or dispatch takes place.
            assertEquals(403, ((HttpURLConnection)new URL(base + "/test/hello/bob").openConnection()).getResponseCode());
        } finally {
            Requests.verifyTransport(false);
        }
    }

    private static String text(InputStream in) throws IOException {
        // The stream is closed even when reading fails, and it serves both the input stream of a
        // 200 and the error stream of a 404.
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
