/*
 * Routes native exception reports into Java: installCallback registers an anonymous callback,
 * which wraps each report in a StructuredExceptionRunnable and queues it on
 * StructuredExceptionHookLoader. The reporting thread then waits on the callback's own monitor
 * until something calls notify on that object.
 */
package velox.structuredexceptionhook;

import velox.api.layer1.common.Log;
import velox.bookmap.StructuredExceptionHookLoader;
import velox.bookmap.StructuredExceptionRunnable;

public class StructuredExceptionHook {

    public static native void setCallback(StructuredExceptionCallback callback);
    
    public static void installCallback() {
        
        setCallback(new StructuredExceptionCallback() {
            
            @Override
            public void handleException(StructuredExceptionInformation e) {
                // The callback passes itself along with the report, so the runnable carries the
                // same object whose monitor the caller waits on below.
                StructuredExceptionHookLoader.enqueue(
                        new StructuredExceptionRunnable(this, e));
                
                // Block the calling thread until this callback is notified
                try {
                    // The thread must hold this monitor before calling wait; otherwise wait throws
                    // IllegalMonitorStateException.
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e1) {
                    // An interrupt ends the wait early; it is only logged, and the method then
                    // returns.
                    Log.error("This should never happen", e1);
                }
            }
        });        
    }
    
    public static native void scheduleProcessKill(long delayMs);
    
    public static native String getNativeMemoryState();
    
    /**
     * Unchecked exception whose message is the report's formatted toString text.
     */
    public static class StructuredExceptionFailure extends RuntimeException {
        public StructuredExceptionFailure(StructuredExceptionInformation e) {
            super(e.toString());
        }
    }
}
