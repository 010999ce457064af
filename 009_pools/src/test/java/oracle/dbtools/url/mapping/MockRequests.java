package oracle.dbtools.url.mapping;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Requests for tests: GET of a path below the context (servlet path empty) on a host.
 */
public final class MockRequests {

  public static HttpServletRequest request(String host, String path) {
    return request(host, path, null);
  }

  public static HttpServletRequest request(String host, String path, String remoteUser) {
    // Each proxy gets its own map, so attributes set on one request never show on another.
    Map<String, Object> attributes = new HashMap<>();
    return (HttpServletRequest) Proxy.newProxyInstance(MockRequests.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getServletPath":
              return "";
            case "getPathInfo":
              return path;
            case "getServerName":
              return host;
            case "getServerPort":
              // Fixed at 80, so a mapper bound to another port never matches these requests.
              return 80;
            case "getRemoteUser":
              return remoteUser;
            case "getMethod":
              return "GET";
            case "getAttribute":
              return attributes.get(args[0]);
            case "setAttribute":
              attributes.put((String) args[0], args[1]);
              return null;
            default:
              // A proxy may not answer null for a primitive boolean, so those methods get false.
              return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
  }

  private MockRequests() {
  }
}
