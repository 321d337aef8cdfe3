/*
 * Unchecked exception carrying only a message, for bad application data.
 */
package velox.bookmap;

public class AppDataException extends RuntimeException {

	public AppDataException(String string) {
		super(string);
	}

}
