/*
 * Holds only static native entry points; setCallback passes a LogoutCallback into native code.
 */
package velox.structuredexceptionhook;

public class LogoutHandler {
    public static native void installHandler();
    public static native void allowShutdown();
    public static native void setCallback(LogoutCallback callback);
}
