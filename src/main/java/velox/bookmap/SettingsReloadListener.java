/*
 * Declares a single callback, refresh(), that implementers run when notified.
 */
package velox.bookmap;

public interface SettingsReloadListener {

	public void refresh();
}
