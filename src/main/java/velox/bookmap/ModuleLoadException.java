/*
 * Checked exception built from a message alone, without a cause.
 */
package velox.bookmap;

public class ModuleLoadException extends Exception {
  public ModuleLoadException(String message) {
    super(message);
  }
}
