package velox.bookmap;

import org.apache.commons.lang3.time.StopWatch;

import velox.api.layer1.common.Log;

public class PerformanceTimer {
    /**
     * One shared watch with no locking, so concurrent start and stop calls on it interfere.
     */
    public final static StopWatch timer = new StopWatch();

    /**
     * Starts the given stopwatch.
     * After an operation is finished, stop it
     * using the stop(StopWatch, String) method
     * @param timer
     */
    public static void start(StopWatch timer){
        // StopWatch throws if it is already started. That is logged instead of thrown to the
        // caller.
        try {
            timer.start();
        } catch(Exception ex) {
            Log.error("Failed to start stopwatch", ex);
        }
    }

    /**
     * Stops the given stopwatch, logs the elapsed time and resets it
     * @param timer
     * @param tag
     */
    public static void stop(StopWatch timer, String tag){
        try {
            if(timer.isStarted()) {
                timer.stop();
                long nanoTime = timer.getNanoTime();
                // The two divisions truncate to whole milliseconds. 12,345,678 ns becomes 123
                // tenths, then 12 ms.
                Log.info("Performance measurement [" + tag + "]:"
                           + nanoTime/(100*1000)/10 + "ms");
                // Reset lets the same watch be started again.
                timer.reset();
            }
        } catch(Exception ex) {
            Log.error("Failed to stop stopwatch", ex);
        }
    }

}
