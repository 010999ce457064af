package oracle.dbtools.common.errors;

/**
 * Why a database service cannot be used.
 */
public enum ServiceUnavailableError {

    /**
     * No configuration exists for the pool.
     */
    CONFIGURATION_DOES_NOT_EXIST(true),

    /**
     * The database service or pluggable database that the pool names does not exist.
     */
    CONTAINER_DOES_NOT_EXIST(true),

    /**
     * The pool's configuration is wrong, or its database cannot be reached.
     */
    INVALID_CONFIGURATION(false);

    private final boolean doesNotExist;

    private ServiceUnavailableError(boolean doesNotExist) {
        this.doesNotExist = doesNotExist;
    }

    /**
     * True when the service is missing rather than broken.
     */
    public boolean isDoesNotExist() {
        return doesNotExist;
    }
}
