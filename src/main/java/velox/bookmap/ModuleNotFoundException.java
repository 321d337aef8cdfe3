/*
 * Checked exception holding just a message and no cause.
 */
package velox.bookmap;

public class ModuleNotFoundException extends Exception {
  public ModuleNotFoundException(String message) {
    super(message);
  }
}
