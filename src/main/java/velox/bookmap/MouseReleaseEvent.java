package velox.bookmap;

import java.awt.event.MouseEvent;

/**
 * The release the chart reports to end a press whose release it will not see.
 */
public class MouseReleaseEvent extends SyntheticMouseEvent {

    public MouseReleaseEvent(MouseEvent pressed) {
        super(pressed, MouseEvent.MOUSE_RELEASED);
    }
}
