package velox.embedded;

/**
 * Callback that receives a single boolean status on each update.
 */
public interface ActivationStatusListener {

	void onStatusUpdate(boolean status);

}
