/*
 * Wraps captured structured-exception information in a Runnable whose run always throws a
 * StructuredExceptionFailure carrying that information.
 */
package velox.bookmap;

import velox.structuredexceptionhook.StructuredExceptionHook;
import velox.structuredexceptionhook.StructuredExceptionCallback;
import velox.structuredexceptionhook.StructuredExceptionInformation;

public class StructuredExceptionRunnable implements Runnable {

    final StructuredExceptionInformation info;
    final StructuredExceptionCallback hook;

    public StructuredExceptionRunnable(StructuredExceptionCallback hook, StructuredExceptionInformation info) {
        this.hook = hook;
        this.info = info;
    }

    @Override
    public void run() {
        // run never completes normally; the unchecked failure propagates out of whichever thread
        // executes it.
        throw new StructuredExceptionHook.StructuredExceptionFailure(info);
    }
}
