/*
 * Wraps a request so that it reports the given user and roles: the principal and remote user carry
 * the user name, role checks test membership in the roles collection, and the authentication type
 * is always BASIC. The roles collection is kept as passed and is handed back by roles().
 */
package oracle.dbtools.http.entrypoint;

import java.security.Principal;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request made by an authenticated user, who holds the given roles.
 */
final class AuthenticatedRequest extends HttpServletRequestWrapper {

    AuthenticatedRequest(HttpServletRequest request, String user, Collection<String> roles) {
        super(request);
        this.principal = new UserPrincipal(user);
        this.roles = roles;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public String getRemoteUser() {
        return principal.getName();
    }

    @Override
    public boolean isUserInRole(String role) {
        // Looks the role up in the collection given to the constructor, so a null collection fails
        // here.
        return roles.contains(role);
    }

    @Override
    public String getAuthType() {
        // Reported whatever the wrapped request says.
        return HttpServletRequest.BASIC_AUTH;
    }

    Collection<String> roles() {
        return roles;
    }

    private static final class UserPrincipal implements Principal {

        UserPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        private final String name;
    }

    private final UserPrincipal principal;
    private final Collection<String> roles;
}
