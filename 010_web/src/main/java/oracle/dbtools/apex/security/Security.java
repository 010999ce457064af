package oracle.dbtools.apex.security;

/**
 * Start-up hook of the process-wide security settings. Authentication and roles are services of
 * the application scope, so there is nothing to prepare.
 */
public final class Security {

    public static void setup() {
    }

    private Security() {
    }
}
