/*
 * Checked exception for replay failures, with or without a message.
 */
package velox.bookmap;

class ReplayException extends Exception {

	public ReplayException() {
		super();
	}

	public ReplayException(String message) {
		super(message);
	}
}
