/*
 * Holds one MainPanel, bound once through setFrame. flash asks the shared executor to push that
 * window back and then to the front while it is minimized.
 */
package velox.bookmap;

import java.awt.Frame;

public class FrameBlinker {
    private static final FrameBlinker INSTANCE = new FrameBlinker();
    private MainPanel frame;
    
    public static FrameBlinker getInstance() {
        return INSTANCE;
    }
    
    public synchronized void setFrame( MainPanel frame) {
        if (this.frame == null) {
            this.frame = frame;
            return;
        }
        // A second call throws, so the frame can be bound only once.
        throw new IllegalStateException();
    }
    
    public void flash() {
        SharedExecutor.getInstance().getExecutor().submit(() -> {
            // Nothing happens unless the window is iconified. setFrame must already have run,
            // because frame is read without a null check.
            if (frame.getFrame().getState() == Frame.ICONIFIED) {
                try {
                    frame.getFrame().toBack();
                    Thread.sleep(100l);
                    frame.getFrame().toFront();
                    Thread.sleep(100l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
