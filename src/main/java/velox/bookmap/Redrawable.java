/*
 * Callback contract with a single refresh method for redrawable objects.
 */
package velox.bookmap;

public interface Redrawable {
	void refresh();
}
