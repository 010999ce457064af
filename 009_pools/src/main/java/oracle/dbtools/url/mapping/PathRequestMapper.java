package oracle.dbtools.url.mapping;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.http.plsql.PLSQLRequests;

/**
 * The {@link RequestMapper} of {@link RequestMappers}: a request matches when each condition that
 * is set holds: the server name and port, the path prefix below the context, the authenticated
 * user, and being a PL/SQL gateway request.
 */
final class PathRequestMapper implements RequestMapper {

  private final String host;

  private final int port;

  /**
   * Empty, or the prefix of the path below the context, e.g. {@code /hr}.
   */
  private final String basePath;

  private final String user;

  private final boolean plsql;

  PathRequestMapper(String host, int port, String basePath, String user, boolean plsql) {
    this.host = host;
    this.port = port;
    this.basePath = basePath;
    this.user = user;
    this.plsql = plsql;
  }

  @Override
  public boolean matches(ServletRequest request) {
    if (host != null && !(host.equalsIgnoreCase(request.getServerName()) && (port < 0 || port == request.getServerPort()))) {
      return false;
    }
    if (user != null && !(request instanceof HttpServletRequest && user.equals(((HttpServletRequest) request).getRemoteUser()))) {
      return false;
    }
    if (!basePath.isEmpty() && !(request instanceof HttpServletRequest && under(path((HttpServletRequest) request)))) {
      return false;
    }
    return !plsql || PLSQLRequests.matches(modified(request));
  }

  @Override
  public ServletRequest modified(ServletRequest request) {
    if (!(request instanceof HttpServletRequest)) {
      return request;
    }
    String path = path((HttpServletRequest) request);
    // A request that is not under the prefix keeps its whole path below the context.
    boolean under = under(path);
    String rest = under ? path.substring(basePath.length()) : path;
    return new Modified((HttpServletRequest) request, under ? basePath : "", rest.isEmpty() ? "/" : rest);
  }

  @Override
  public RequestMapper.Builder modify() {
    return new Builder(this);
  }

  boolean plsql() {
    return plsql;
  }

  PathRequestMapper plsql(boolean plsql) {
    return new PathRequestMapper(host, port, basePath, user, plsql);
  }

  @Override
  public String toString() {
    return "RequestMapper [host=" + host + ", port=" + port + ", basePath=" + basePath + ", user=" + user + ", plsql=" + plsql
        + "]";
  }

  /**
   * True if the path is the prefix or starts with it and a slash.
   */
  private boolean under(String path) {
    return basePath.isEmpty() || path.equals(basePath) || path.startsWith(basePath + "/");
  }

  /**
   * The path below the context.
   */
  private static String path(HttpServletRequest request) {
    String servletPath = request.getServletPath();
    String pathInfo = request.getPathInfo();
    return (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
  }

  private static final class Builder implements RequestMapper.Builder {

    private String basePath;

    private final PathRequestMapper mapper;

    private String user;

    Builder(PathRequestMapper mapper) {
      this.mapper = mapper;
      this.basePath = mapper.basePath;
      this.user = mapper.user;
    }

    @Override
    public RequestMapper build() {
      return new PathRequestMapper(mapper.host, mapper.port, basePath, user, mapper.plsql);
    }

    @Override
    public Builder compose(ServletRequest request, String segment) {
      basePath = basePath + "/" + segment;
      return this;
    }

    @Override
    public Builder user(String user) {
      this.user = user;
      return this;
    }
  }

  /**
   * The request as seen below the mapped prefix.
   */
  private static final class Modified extends HttpServletRequestWrapper {

    private final String pathInfo;

    private final String servletPath;

    Modified(HttpServletRequest request, String servletPath, String pathInfo) {
      super(request);
      this.servletPath = servletPath;
      this.pathInfo = pathInfo;
    }

    @Override
    public String getPathInfo() {
      return pathInfo;
    }

    @Override
    public String getServletPath() {
      return servletPath;
    }
  }
}
