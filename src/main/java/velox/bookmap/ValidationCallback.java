/*
 * A callback that reports whether a validation ended with a valid result.
 */
package velox.bookmap;

public interface ValidationCallback {

	void validationComplete(boolean isValid);
}
