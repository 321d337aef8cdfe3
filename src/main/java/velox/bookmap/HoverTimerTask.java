/*
 * Runs the delayed half of a hover. Off the timer thread, on the EDT, it drops the owner's timer
 * reference and shows the control panel as a glass panel unless it is inline.
 */
package velox.bookmap;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

class HoverTimerTask extends TimerTask {
    
    final HoverListener outer;
    
    HoverTimerTask(HoverListener self){
        this.outer = self;
    }
    
    @Override
    public void run() {
        // EDT
        SwingUtilities.invokeLater(() -> {
            outer.owner.hoverTimer = null;
            if (!outer.owner.shouldShowPanel()) {
                outer.owner.timeZoneSink.showGlassPanel(outer.owner.controlPanel);
            }
        });
    }

}
