package velox.bookmap;

/**
 * Is thrown when the license server can not be contacted.
 */
public class ServerUnavailableException extends Exception {

	/**
	 * LicenseManager throws this without a message. The cause is logged, not attached.
	 */
	public ServerUnavailableException() {
	}

	public ServerUnavailableException(String message) {
		super(message);
	}
}
