package velox.bookmap;

/**
 * Unchecked exception wrapping other exception
 */
public class WrappedException extends RuntimeException {

  /**
   * Unchecked wrapper. The original exception is available through getCause.
   */
  public WrappedException(Throwable cause) {
    super(cause);
  }

}
