/*
 * Receives each status the keep-alive loop produces after online login.
 */
package velox.bookmap;

public interface LicenseResultListener {

	void onResult(LoginStatus result);
}
