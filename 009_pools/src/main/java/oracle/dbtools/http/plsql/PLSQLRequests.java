package oracle.dbtools.http.plsql;

import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Recognises PL/SQL gateway requests: requests whose path below their URL mapping is one segment
 * naming a procedure, e.g. {@code /f}, {@code /wwv_flow.show} or {@code /!hr.emp_pkg.list} (with
 * flexible parameter passing).
 */
public final class PLSQLRequests {

  /**
   * {@code /}, an optional {@code !}, and up to three dot-separated identifiers.
   */
  private static final Pattern PROCEDURE_PATH = Pattern.compile("/!?[A-Za-z][\\w$#]*(\\.[A-Za-z][\\w$#]*){0,2}");

  private PLSQLRequests() {
  }

  /**
   * @param request the request as seen below its URL mapping
   * @return true if it calls a procedure through the PL/SQL gateway
   */
  public static boolean matches(ServletRequest request) {
    if (!(request instanceof HttpServletRequest)) {
      return false;
    }
    String path = ((HttpServletRequest) request).getPathInfo();
    return path != null && PROCEDURE_PATH.matcher(path).matches();
  }
}
