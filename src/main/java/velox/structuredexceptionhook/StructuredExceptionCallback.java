/*
 * Receives a StructuredExceptionInformation report; StructuredExceptionHook registers an
 * implementation through its native setCallback.
 */
package velox.structuredexceptionhook;

public interface StructuredExceptionCallback {
    void handleException(StructuredExceptionInformation e);
}
