/*
 * Handles the merged hover. Entering schedules a 200 ms HoverTimerTask on the owner. Exiting
 * cancels it.
 */
package velox.bookmap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import velox.common.Utils;

class HoverListener extends MouseAdapter {
    
    final RewindPanel owner;
    
    HoverListener(RewindPanel owner){
        this.owner = owner;
    }
    
    @Override
    public void mouseEntered(MouseEvent e) {
        owner.hoverTimer = Utils.createTimer();
        owner.hoverTimer.schedule(new HoverTimerTask(this), 200);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (owner.hoverTimer != null) {
            owner.hoverTimer.cancel();
        }
        // The glass panel is cleared only when the controls are not already laid out inline in the
        // owner.
        if (!owner.shouldShowPanel()) {
            owner.timeZoneSink.showGlassPanel(null);
        }
    }

}
