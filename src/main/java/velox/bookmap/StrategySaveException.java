/*
 * Checked exception carrying a message and nothing else.
 */
package velox.bookmap;

public class StrategySaveException extends Exception {
  public StrategySaveException(String message) {
    super(message);
  }
}
