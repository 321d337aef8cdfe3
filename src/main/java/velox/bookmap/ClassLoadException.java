/*
 * Checked exception that carries only a message, with no cause.
 */
package velox.bookmap;

public class ClassLoadException extends Exception {
  public ClassLoadException(String message) {
    super(message);
  }
}
