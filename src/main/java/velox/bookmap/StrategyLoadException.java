/*
 * Checked exception that takes only a message.
 */
package velox.bookmap;

public class StrategyLoadException extends Exception {
  public StrategyLoadException(String message) {
    super(message);
  }
}
