package velox.bookmap;

/**
 * The replay clock: while active, replay time runs at the listener's playback speed against real
 * time, but never past the time limit set for it. Speed 0 holds it still.
 */
public class ReplayTimeController {

    public interface TimeListener {
        double getPlaybackSpeed();
    }

    private final TimeListener listener;
    private long replayTime;
    private long lastRealTime;
    private long timeLimit;
    private boolean active = false;

    public ReplayTimeController(long startTime, TimeListener listener) {
        this.replayTime = startTime;
        this.timeLimit = startTime;
        this.listener = listener;
    }

    public synchronized void start() {
        active = true;
        lastRealTime = System.nanoTime();
    }

    public synchronized void stop() {
        active = false;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Puts the clock at time, e.g. after a rewind or a skipped wait; real time counts from now.
     */
    public synchronized void advanceTo(long time) {
        replayTime = time;
        lastRealTime = System.nanoTime();
    }

    /**
     * The replay time reached now: the real time since the last call, scaled by the speed, is
     * added, up to the limit. For example at speed 2, 10 ms of real time move the clock 20 ms.
     */
    public synchronized long nextTimeLimit() {
        long now = System.nanoTime();
        if (active) {
            double advance = (now - lastRealTime) * listener.getPlaybackSpeed();
            replayTime = Math.max(replayTime, Math.min(timeLimit, replayTime + (long) advance));
        }
        lastRealTime = now;
        return replayTime;
    }
}
