/*
 * Runs a loopback HTTP server that serves a configuration document and a search answer, then
 * builds an application scope whose URI named conf-uri points at it. The test checks that the
 * loader searches by the request's host and returns null for a host it does not map. For the
 * mapped host, the mapping applied to a request scope yields a connection whose current user is
 * the pool's user. The server is bound afresh for each test and stopped after it.
 */
package oracle.dbtools.jdbc.pools.central;

import static oracle.dbtools.url.mapping.MockRequests.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * The central configuration server (here on loopback) maps a request's host to a pool, whose
 * connection the request gets.
 */
public class CentralURLMappingLoaderTest {

  /**
   * Port 0 lets the system choose a free port, which is read back through getAddress when the base
   * URL is built.
   */
  private final HttpServer server = server();

  /**
   * Query strings of the requests that reached the server, in arrival order.
   */
  private final List<String> searches = new ArrayList<>();

  @After
  public void stop() {
    // A delay of 0 stops the server at once, releasing the loopback port after each test.
    server.stop(0);
  }

  @Test
  public void hostIsMappedToTheCentralPool() throws Exception {
    // The links in the served documents are built from this base, so the loader's follow-up
    // requests come back to this server.
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The search link carries a {host} template; the recorded query host=other.example shows it is
    // filled with the request's server name.
    respond("/conf", "{\"name\":\"central\",\"settings\":{},\"links\":[{\"rel\":\"self\",\"href\":\"" + base + "/conf\"},"
        + "{\"rel\":\"search\",\"href\":\"" + base + "/search?host={host}\"}]}");
    // Every search gets this same body whatever its query, so the null for the other host is
    // reached with an answer whose mapping_rule names a different host.
    respond("/search", "{\"mapping_rule\":{\"type\":\"host\",\"value\":\"central.example\"},"
        + "\"database\":{\"pool\":{\"name\":\"central\",\"settings\":{\"jdbc.connectionFactory\":\"emulator\","
        + "\"db.username\":\"CENTRAL\",\"jdbc.MaxLimit\":5,\"db.password\":null},\"links\":[]},\"container\":null,\"schema\":null},"
        + "\"security\":{\"identity_domain\":null,\"identity_service\":null},\"links\":[]}");
    // Started only after both contexts are registered, so no request can arrive before its handler
    // exists.
    server.start();
    Services services = Services.builder().load(getClass().getClassLoader())
        .set(URI.class, URI.create(base + "/conf"), DependencyConstraints.builder().named("conf-uri").build())
        .build("application");
    CentralURLMappingLoader loader = services.acquire(CentralURLMappingLoader.class);

    assertNull(loader.load(request("other.example", "/x/")));
    // The loader did query the server for the unmapped host before answering null.
    assertEquals("host=other.example", searches.get(0));

    URLMapping mapping = loader.load(request("central.example", "/x/"));
    assertNotNull(mapping);
    Services.Builder scope = services.extend();
    // The mapping adds the pool's services to the child scope; the scope is built and closed by
    // the try below.
    mapping.apply(request("central.example", "/x/"), scope);
    try (Services request = scope.build("request")) {
      Connection conn = request.acquire(Connection.class);
      // On the emulated database the current user shows whose pool lent the connection: CENTRAL,
      // the db.username of the search answer.
      try (ResultSet rs = conn.createStatement().executeQuery("select sys_context('USERENV', 'CURRENT_USER') from dual")) {
        rs.next();
        assertEquals("CENTRAL", rs.getString(1));
      }
    }
  }

  /**
   * Answers every request under the path with the fixed JSON, status 200 and the exact body
   * length, recording any query first.
   */
  private void respond(String path, String json) {
    server.createContext(path, exchange -> {
      if (exchange.getRequestURI().getQuery() != null) {
        searches.add(exchange.getRequestURI().getQuery());
      }
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }

  /**
   * HttpServer.create throws a checked IOException, wrapped here so the call can initialise a
   * field.
   */
  private static HttpServer server() {
    try {
      return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
