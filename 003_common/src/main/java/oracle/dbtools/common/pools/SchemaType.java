package oracle.dbtools.common.pools;

/**
 * What a schema behind a URL mapping is used for, and so what a request to it is given.
 */
public enum SchemaType {

    /**
     * Not yet known: it is looked up.
     */
    UNKNOWN(false, false, false, false),

    /**
     * A schema enabled for RESTful services.
     */
    REST(true, true, false, false),

    /**
     * An application workspace schema, served through the PL/SQL gateway.
     */
    APEX(true, false, true, true),

    /**
     * Both of the above.
     */
    BOTH(true, true, true, true);

    private final boolean injectsConnection;
    private final boolean hasCryptoKeys;
    private final boolean hasTenantIdentifier;
    private final boolean hasPLSQLGateway;

    private SchemaType(boolean injectsConnection, boolean hasCryptoKeys, boolean hasTenantIdentifier, boolean hasPLSQLGateway) {
        this.injectsConnection = injectsConnection;
        this.hasCryptoKeys = hasCryptoKeys;
        this.hasTenantIdentifier = hasTenantIdentifier;
        this.hasPLSQLGateway = hasPLSQLGateway;
    }

    /**
     * True if a request is given a connection of the schema.
     */
    public boolean injectsConnection() {
        return injectsConnection;
    }

    /**
     * True if the schema has keys for signing and encryption.
     */
    public boolean hasCryptoKeys() {
        return hasCryptoKeys;
    }

    /**
     * True if the schema belongs to a workspace (tenant) whose identifier a request is given.
     */
    public boolean hasTenantIdentifier() {
        return hasTenantIdentifier;
    }

    /**
     * True if requests may reach the schema through the PL/SQL gateway.
     */
    public boolean hasPLSQLGateway() {
        return hasPLSQLGateway;
    }
}
