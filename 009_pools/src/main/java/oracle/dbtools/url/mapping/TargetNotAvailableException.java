package oracle.dbtools.url.mapping;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * The target of a URL mapping, e.g. its database pool, cannot be used now (HTTP 503).
 */
public class TargetNotAvailableException extends ServiceUnavailableException {

  private static final long serialVersionUID = 1L;

  private final ServiceUnavailableError error;

  public TargetNotAvailableException(ServiceUnavailableError error, TranslatableMessage message, Throwable cause) {
    super(cause, Reason.reason("target", message));
    this.error = error;
  }

  /**
   * Why the target cannot be used.
   */
  public ServiceUnavailableError error() {
    return error;
  }
}
