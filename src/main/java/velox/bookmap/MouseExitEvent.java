package velox.bookmap;

import java.awt.event.MouseEvent;

/**
 * The exit the chart reports when the pointer leaves its area, at the point of the given event.
 */
public class MouseExitEvent extends SyntheticMouseEvent {

    public MouseExitEvent(MouseEvent source) {
        super(source, MouseEvent.MOUSE_EXITED);
    }
}
