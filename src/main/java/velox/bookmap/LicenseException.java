package velox.bookmap;

/**
 * Class for license failures management.
 */
public class LicenseException extends Exception {
	/**
	 * A checked exception, so callers must declare it or catch it.
	 */
	public LicenseException() {
	}
	public LicenseException(String message) {
		super(message);
	}
}
