/*
 * Callback through which a table stop button cancels the alert with the given id.
 */
package velox.bookmap;

interface AlertCancelListener {
    void onCancel(String alertId);
}
