/*
 * Checks the matching rules of the request mappers on mock requests: whole path segments, the
 * splitting of a matched path into servlet path and path info, host and port, authenticated user,
 * and the PL/SQL gateway variant.
 */
package oracle.dbtools.url.mapping;

import static oracle.dbtools.url.mapping.MockRequests.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The matching rules of the request mappers that URL mappings rest on.
 */
public class RequestMappersTest {

  private final RequestMappers mappers = new RequestMappers();

  @Test
  public void basePathMatchesWholeSegmentsAndStripsThem() {
    RequestMapper hr = mappers.basePath("hr");
    assertTrue(hr.matches(request("h", "/hr/emp/")));
    assertTrue(hr.matches(request("h", "/hr")));
    // The prefix must be followed by a slash or end the path, so /hrx is not under /hr.
    assertFalse(hr.matches(request("h", "/hrx/emp/")));
    assertFalse(hr.matches(request("h", "/")));

    // The matched prefix becomes the servlet path and the rest of the path becomes path info.
    HttpServletRequest below = (HttpServletRequest) hr.modified(request("h", "/hr/emp/1"));
    assertEquals("/hr", below.getServletPath());
    assertEquals("/emp/1", below.getPathInfo());
    // A path equal to the prefix leaves an empty rest, which becomes "/".
    assertEquals("/", ((HttpServletRequest) hr.modified(request("h", "/hr"))).getPathInfo());

    // Composing with emp lengthens the prefix to /hr/emp.
    RequestMapper emp = hr.modify().compose(request("h", "/hr/emp/1"), "emp").build();
    assertTrue(emp.matches(request("h", "/hr/emp/1")));
    assertFalse(emp.matches(request("h", "/hr/dept/1")));
    // Both segments are stripped, leaving /1.
    assertEquals("/1", ((HttpServletRequest) emp.modified(request("h", "/hr/emp/1"))).getPathInfo());
  }

  @Test
  public void serverNameAndUser() {
    // The host is compared ignoring case, and port -1 accepts any port.
    assertTrue(mappers.serverName("Example.COM", -1).matches(request("example.com", "/x")));
    // Fails because mock requests always report port 80.
    assertFalse(mappers.serverName("example.com", 8080).matches(request("example.com", "/x")));
    assertFalse(mappers.serverName("example.com", -1).matches(request("other.com", "/x")));

    RequestMapper scott = mappers.anyPath().modify().user("scott").build();
    assertTrue(scott.matches(request("h", "/x", "scott")));
    assertFalse(scott.matches(request("h", "/x", "adams")));
    // A request with no remote user never equals a set user.
    assertFalse(scott.matches(request("h", "/x")));
  }

  @Test
  public void plsqlVariantMatchesOnlyProcedureCalls() {
    // The PL/SQL check runs on the path below /apex, after the base path has matched.
    RequestMapper plsql = mappers.plsql(mappers.basePath("apex"));
    assertTrue(mappers.isPLSQLMapper(plsql));
    assertFalse(mappers.isPLSQLMapper(mappers.basePath("apex")));
    assertTrue(plsql.matches(request("h", "/apex/f")));
    assertTrue(plsql.matches(request("h", "/apex/hr.emp_pkg.list")));
    assertTrue(plsql.matches(request("h", "/apex/!flex")));
    assertFalse(plsql.matches(request("h", "/apex/hr/emp/")));
    assertFalse(plsql.matches(request("h", "/apex/1f")));
    // Fails on the base path before the procedure call is checked.
    assertFalse(plsql.matches(request("h", "/other/f")));
  }
}
