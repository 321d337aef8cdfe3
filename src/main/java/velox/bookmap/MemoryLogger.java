/*
 * Logs the process's native memory state on a timer, once right away and then every hour; if the
 * native method isn't linked, a warning is logged instead.
 */
package velox.bookmap;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;
import velox.structuredexceptionhook.StructuredExceptionHook;

public class MemoryLogger {
    private static final long logPeriodMillis = TimeUnit.HOURS.toMillis(1);
    private static Timer timer = TimerFactory.createTimer(true);

    public static void start() {
        // Each call schedules one more task, so calling start twice logs each reading twice.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.info("Process memory usage: " + StructuredExceptionHook.getNativeMemoryState());
                } catch (UnsatisfiedLinkError e) {
                    Log.warn("Failed to get memory usage", new RuntimeException(e));
                }
            }
        }, 0, logPeriodMillis);
    }
}
