package velox.bookmap;

import java.util.concurrent.CountDownLatch;

/**
 * Stops (block = true) or resumes event feeding; latch is released once that took effect.
 */
public class BlockEventsMessage {
    public final boolean block;
    public final CountDownLatch latch;

    public BlockEventsMessage(boolean block, CountDownLatch latch) {
        this.block = block;
        this.latch = latch;
    }
}
