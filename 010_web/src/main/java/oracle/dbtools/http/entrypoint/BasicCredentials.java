package oracle.dbtools.http.entrypoint;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;

/**
 * The user name and password of an {@code Authorization: Basic} header (RFC 7617), handed to
 * authenticators: it fills their {@link NameCallback} and {@link PasswordCallback} and leaves other
 * callbacks unset.
 */
final class BasicCredentials implements CallbackHandler {

    private BasicCredentials(String name, char[] password) {
        this.name = name;
        this.password = password;
    }

    /**
     * @return null when the request has no Basic credentials; a malformed header gives credentials
     *         that no user has (an empty name)
     */
    static BasicCredentials of(HttpServletRequest request) {
        final String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            decoded = "";
        }
        final int colon = decoded.indexOf(':');
        return colon < 0 ? new BasicCredentials("", new char[0])
            : new BasicCredentials(decoded.substring(0, colon), decoded.substring(colon + 1).toCharArray());
    }

    @Override
    public void handle(Callback[] callbacks) {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback)callback).setName(name);
            }
            else if (callback instanceof PasswordCallback) {
                ((PasswordCallback)callback).setPassword(password);
            }
        }
    }

    private static final String BASIC = "Basic ";

    private final String name;
    private final char[] password;
}
