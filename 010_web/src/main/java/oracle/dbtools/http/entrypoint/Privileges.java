package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.util.Text;

/**
 * The roles that hold each privilege that a {@link oracle.dbtools.plugin.api.http.annotations.PathTemplate}
 * may require, as defined by the resource {@code privileges.properties} beside this class: the key
 * is the privilege, the value the comma separated roles. A privilege it does not name is held by no
 * role.
 */
final class Privileges {

    private Privileges(Map<String, List<String>> roles) {
        this.roles = roles;
    }

    static Privileges builtin() {
        return BUILTIN;
    }

    /**
     * @return true when one of the roles holds the privilege
     */
    boolean held(String privilege, Collection<String> userRoles) {
        for (String role : roles.getOrDefault(privilege, Collections.<String> emptyList())) {
            if (userRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    private static Privileges read(String resource) {
        final Properties definition = new Properties();
        try (InputStream in = Privileges.class.getResourceAsStream(resource)) {
            definition.load(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Map<String, List<String>> roles = new HashMap<String, List<String>>();
        for (String privilege : definition.stringPropertyNames()) {
            roles.put(privilege, Arrays.asList(Text.commaDelimited(definition.getProperty(privilege))));
        }
        return new Privileges(roles);
    }

    private static final Privileges BUILTIN = read("privileges.properties");

    private final Map<String, List<String>> roles;
}
