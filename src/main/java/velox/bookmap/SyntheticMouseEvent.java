package velox.bookmap;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A mouse event the chart makes itself from a real one, with another event id; receivers can tell
 * it from events the user made.
 */
public class SyntheticMouseEvent extends MouseEvent {

    public SyntheticMouseEvent(MouseEvent source, int id) {
        super((Component) source.getSource(), id, source.getWhen(), source.getModifiersEx(), source.getX(),
                source.getY(), source.getXOnScreen(), source.getYOnScreen(), source.getClickCount(),
                source.isPopupTrigger(), source.getButton());
    }
}
