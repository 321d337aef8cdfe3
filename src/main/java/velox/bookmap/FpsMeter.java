package velox.bookmap;

/**
 * Counts frames; each time a measurement period (milliseconds) has passed, reports the frames per
 * second over it and starts the next one.
 */
public class FpsMeter {

    public interface MeasurementListener {
        void onMeasurementComplete(int fps);
    }

    private final long periodMillis;
    private final MeasurementListener listener;
    private long periodStart = -1;
    private int frames;

    public FpsMeter(long periodMillis, MeasurementListener listener) {
        this.periodMillis = periodMillis;
        this.listener = listener;
    }

    public void tick() {
        long now = System.currentTimeMillis();
        if (periodStart < 0) {
            periodStart = now;
        }
        frames++;
        long elapsed = now - periodStart;
        if (elapsed >= periodMillis) {
            listener.onMeasurementComplete((int) (frames * 1000L / elapsed));
            frames = 0;
            periodStart = now;
        }
    }
}
