package velox.bookmap;

import java.util.concurrent.CountDownLatch;

/**
 * Stops (blocked true) or restarts the flow of events from a replayed feed. When stopping, the
 * latch is counted down once the flow has stopped.
 */
public class AdminFlagMessage {
    public final boolean blocked;
    public final CountDownLatch latch;

    public AdminFlagMessage(boolean blocked, CountDownLatch latch) {
        this.blocked = blocked;
        this.latch = latch;
    }
}
