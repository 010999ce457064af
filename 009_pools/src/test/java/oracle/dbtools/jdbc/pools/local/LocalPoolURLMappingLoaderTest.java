/*
 * Writes pool folders under a temporary configuration root, each holding a pool.xml in the
 * Properties XML format that names the emulator connection factory and a database user. It then
 * checks which request paths the loader maps to a folder, that the mapped request loses its first
 * segment, and that closing the request scope closes the borrowed connection. A second test reads
 * a password from a wallet file placed beside a pool.xml that has none.
 */
package oracle.dbtools.jdbc.pools.local;

import static oracle.dbtools.url.mapping.MockRequests.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * A pool folder under {@code <conf>/jdbc/} maps the requests below its name to a connection of
 * its pool, on the emulated database.
 */
public class LocalPoolURLMappingLoaderTest {

  /**
   * A fresh root for each test, so folders written by one test never reach the other.
   */
  @Rule
  public TemporaryFolder conf = new TemporaryFolder();

  @Test
  public void poolFolderMapsRequestToItsConnection() throws Exception {
    // Two folders: HR for user HR, and _hidden for user SCOTT.
    pool("HR", "HR");
    pool("_hidden", "SCOTT");
    Services services = Services.builder().load(getClass().getClassLoader())
        .set(Path.class, conf.getRoot().toPath(), DependencyConstraints.builder().named("conf-folder").build())
        .build("application");
    LocalPoolURLMappingLoader loader = services.acquire(LocalPoolURLMappingLoader.class);

    // No folder is named scott; the user SCOTT of the _hidden folder does not give a path.
    assertNull(loader.load(request("localhost", "/scott/emp/")));
    // The _hidden folder exists, yet the test expects no mapping for it.
    assertNull(loader.load(request("localhost", "/_hidden/emp/")));

    // The lower-case path is expected to reach the folder named HR.
    URLMapping mapping = loader.load(request("localhost", "/hr/emp/"));
    assertNotNull(mapping);
    Services.Builder scope = services.extend();
    // apply returns the request as seen below the mapping: /hr is taken off, leaving /emp/ as path
    // info.
    HttpServletRequest below = (HttpServletRequest) mapping.apply(request("localhost", "/hr/emp/"), scope);
    assertEquals("/emp/", below.getPathInfo());
    // Declared outside the try so it can still be checked after the request scope closes.
    Connection conn;
    try (Services request = scope.build("request")) {
      conn = request.acquire(Connection.class);
      try (ResultSet rs = conn.createStatement().executeQuery("select sys_context('USERENV', 'CURRENT_USER') from dual")) {
        rs.next();
        assertEquals("HR", rs.getString(1));
      }
    }
    // Closing the request scope is expected to close the connection it lent.
    assertTrue("the scope returns the connection", conn.isClosed());
  }

  @Test
  public void passwordComesFromTheWalletWhenPoolXmlHasNone() throws Exception {
    // This test has its own temporary root, so the lower-case folder does not clash with the HR
    // folder of the other test.
    Path folder = pool("hr", "HR");
    try (OutputStream out = Files.newOutputStream(folder.resolve(Wallets.WALLET_FILE))) {
      // The wallet holds the password that pool.xml lacks, since pool() never writes one.
      Wallet.builder().add("db.password", "HR", "secret").build().write(out);
    }
    // The locator is built straight from the folder, without the application scope.
    LocalPoolLocator locator = new LocalPoolLocator(new Wallets(), null, folder);
    assertEquals("secret", locator.conf().get("db.password"));
    // The pool id is the folder name as written.
    assertEquals("hr", locator.id().pool());
  }

  /**
   * Creates <root>/jdbc/<name> and writes its pool.xml with the emulator factory and the user, but
   * no password, returning the folder.
   */
  private Path pool(String name, String user) throws Exception {
    Path folder = Files.createDirectories(conf.getRoot().toPath().resolve("jdbc").resolve(name));
    Properties settings = new Properties();
    settings.setProperty("jdbc.connectionFactory", "emulator");
    settings.setProperty("db.username", user);
    try (OutputStream out = Files.newOutputStream(folder.resolve("pool.xml"))) {
      settings.storeToXML(out, null);
    }
    return folder;
  }
}
