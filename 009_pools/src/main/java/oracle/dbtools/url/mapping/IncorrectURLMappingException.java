package oracle.dbtools.url.mapping;

/**
 * A URL mapping cannot be resolved because its definition is wrong.
 */
public class IncorrectURLMappingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public IncorrectURLMappingException(String message, Throwable cause) {
    super(message, cause);
  }
}
