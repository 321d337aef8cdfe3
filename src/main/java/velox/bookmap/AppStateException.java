/*
 * Unchecked exception carrying only a message, for invalid application state.
 */
package velox.bookmap;

public class AppStateException extends RuntimeException {

	public AppStateException(String string) {
		super(string);
	}

}
