/*
 * Seeds the emulated database with one enabled schema, HR, under the URL pattern hr, then writes
 * two pool configurations and the global defaults into a temporary configuration folder and builds
 * the application's services over it. Each test loads a mapping for a request path through
 * DatabaseURLMappingLoader and applies it to a request scope extended from those services. It then
 * checks the path the mapping sees and the connection or configuration bound in the scope. The
 * database rows, the folder and the services are shared by every test, so setUp must run first.
 */
package oracle.dbtools.url.mapping.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.common.config.GlobalConfiguration;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationSettings;
import oracle.dbtools.conf.fs.GlobalFileConfiguration;
import oracle.dbtools.dispatch.db.NamedConnections;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * The URL mappings stored in the database of a configured pool map {@code /<pattern>/...} to the
 * schema enabled under that pattern, through a proxy session of the schema.
 */
public class DatabaseURLMappingLoaderTest {

  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  private static Services services;

  @BeforeClass
  public static void setUp() throws Exception {
    Properties user = new Properties();
    user.setProperty("user", "ORDS_METADATA");
    try (Connection conn = DriverManager.getConnection(OracleEmulator.url(), user); Statement stmt = conn.createStatement()) {
      // The schema row points to this mapping through url_mapping_id 1, so pattern hr resolves to
      // parsing schema HR.
      stmt.execute("insert into ords_metadata.ords_url_mappings (id, name, pattern) values (1, 'hr', 'hr')");
      stmt.execute("insert into ords_metadata.ords_schemas (id, parsing_schema, type, status, url_mapping_id) values (11, 'HR', 'REST', 'ENABLED', 1)");
      conn.commit();
    }
    // the pools' configurations, where the program reads them: <conf-folder>/conf/<name>.xml
    Path conf = Files.createDirectories(folder.getRoot().toPath().resolve("conf"));
    // The loader turns these configuration names into database names with PoolType.PLSQL.poolName
    // and tries them in order.
    pool(conf.resolve("apex.xml"), "APEX_PUBLIC_USER");
    pool(conf.resolve("apex_pu.xml"), "ORDS_PUBLIC_USER");
    Properties defaults = new Properties();
    defaults.setProperty("restEnabledSql.active", "true");
    // Each pool sets its own db.username, so this value should be hidden wherever a pool
    // configuration is layered over the defaults.
    defaults.setProperty("db.username", "NOBODY");
    try (OutputStream out = Files.newOutputStream(folder.getRoot().toPath().resolve("defaults.xml"))) {
      defaults.storeToXML(out, null);
    }
    // Set before the services are built so that configurations are read from the temporary folder;
    // tearDown resets it.
    GlobalConfiguration.set(new GlobalFileConfiguration(folder.getRoot().toPath()));
    Services.Builder application = Services.builder().load(DatabaseURLMappingLoaderTest.class.getClassLoader());
    application.add(Path.class, folder.getRoot().toPath(), DependencyConstraints.builder().named("conf-folder").build());
    // The settings' defaults, e.g. db.invalidPoolTimeout of the pools
    services = new ConfigurationSettings(FallbackLog.log(), null).injectConfigurationSettingValues(application).build("application");
  }

  @Test
  public void patternMapsToItsSchema() throws Exception {
    DatabaseURLMappingLoader loader = services.acquire(DatabaseURLMappingLoader.class);
    // No enabled schema has the pattern nothing, so every database misses and load returns null.
    assertNull(loader.load(request("/nothing/here/")));

    URLMapping mapping = loader.load(request("/hr/emp/"));
    assertNotNull(mapping);
    // The mapping strips the /hr prefix, and its default connection is a proxy session of HR, so
    // CURRENT_USER reads HR.
    assertEquals("HR", user(mapping, "/hr/emp/", "/emp/", DependencyConstraints.NO_CONSTRAINTS));
    // Refreshed, the schema is looked up again by its name
    URLMapping refreshed = mapping.refresh().resolve(request("/hr/emp/"));
    assertEquals("HR", user(refreshed, "/hr/emp/", "/emp/", DependencyConstraints.NO_CONSTRAINTS));
  }

  @AfterClass
  public static void tearDown() {
    GlobalConfiguration.set(null);
  }

  @Test
  public void servicesSeeThePoolOverTheGlobalSettings() throws Exception {
    URLMapping mapping = services.acquire(DatabaseURLMappingLoader.class).load(request("/hr/emp/"));
    Services.Builder scope = services.extend();
    // Applying the mapping binds the pool's configuration into the scope; the request scope must
    // be built afterwards to see it.
    mapping.apply(request("/hr/emp/"), scope);
    try (Services request = scope.build("request")) {
      Configuration conf = request.acquire(Configuration.class);
      // This key is set only in the defaults, so it proves the fallback to the global settings.
      assertEquals("true", conf.get("restEnabledSql.active"));
      // The apex_pu pool's own value wins over NOBODY from the defaults.
      assertEquals("ORDS_PUBLIC_USER", conf.get("db.username"));
    }
  }

  @Test
  public void procedureCallGetsThePlsqlPool() throws Exception {
    URLMapping mapping = services.acquire(DatabaseURLMappingLoader.class).load(request("/f"));
    assertNotNull(mapping);
    // Under the plsql constraint the bound connection belongs to APEX_PUBLIC_USER, the user
    // written for the apex pool, not to a schema proxy. The path /f passes through unchanged.
    assertEquals("APEX_PUBLIC_USER", user(mapping, "/f", "/f", NamedConnections.NAMED_PLSQL_CONSTRAINT));
  }

  /**
   * The user of the connection that the mapping binds under the constraints for a request of the
   * path, which the mapping sees as the path below.
   */
  private static String user(URLMapping mapping, String path, String below, DependencyConstraints constraints) throws Exception {
    Services.Builder scope = services.extend();
    // apply returns the request as the mapping passes it on, and its path info is the part below
    // the matched prefix.
    assertEquals(below, ((HttpServletRequest) mapping.apply(request(path), scope)).getPathInfo());
    try (Services request = scope.build("request")) {
      Connection conn = request.acquire(Connection.class, constraints);
      try (ResultSet rs = conn.createStatement().executeQuery("select sys_context('USERENV', 'CURRENT_USER') from dual")) {
        // The query returns exactly one row, so the cursor is moved onto it before reading.
        rs.next();
        return rs.getString(1);
      }
    }
  }

  private static void pool(Path file, String user) throws IOException {
    Properties settings = new Properties();
    settings.setProperty("jdbc.connectionFactory", "emulator");
    settings.setProperty("db.username", user);
    try (OutputStream out = Files.newOutputStream(file)) {
      settings.storeToXML(out, null);
    }
  }

  private static HttpServletRequest request(String path) {
    Map<String, Object> attributes = new HashMap<>();
    // One map per proxy lets a value the mapping stores with setAttribute be read back with
    // getAttribute.
    return (HttpServletRequest) Proxy.newProxyInstance(DatabaseURLMappingLoaderTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getServletPath":
              return "";
            case "getPathInfo":
              return path;
            case "getAttribute":
              return attributes.get(args[0]);
            case "setAttribute":
              attributes.put((String) args[0], args[1]);
              return null;
            default:
              // A null returned for a primitive return type would throw NullPointerException on
              // unboxing, so boolean and int methods get false and 0.
              return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
          }
        });
  }
}
