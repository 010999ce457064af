package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * A connection pool cannot be used.
 */
public class ConnectionPoolException extends RuntimeException {

    /**
     * @param error Why the pool cannot be used
     * @param id The pool; may be null
     * @param message The text of the problem
     * @param cause The cause; may be null
     */
    public ConnectionPoolException(ServiceUnavailableError error, DataSourceIdentifier id, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
        this.id = id;
    }

    public ServiceUnavailableError error() {
        return error;
    }

    /**
     * The pool, or null when not known.
     */
    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * A copy to throw, so that this instance can stay cached; the copy's cause is this exception.
     */
    public ConnectionPoolException duplicate() {
        return new ConnectionPoolException(error, id, getMessage(), this);
    }

    /**
     * The message, looked up by the error's name in the bundle of this class, else the text.
     */
    public TranslatableMessage getTranslatableMessage() {
        return new TranslatableMessage(ConnectionPoolException.class, error.name(), getMessage());
    }

    private final ServiceUnavailableError error;
    private final DataSourceIdentifier id;
    private static final long serialVersionUID = 1L;
}
