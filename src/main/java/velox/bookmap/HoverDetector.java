/*
 * Merges mouse enter and exit events from several components into one hover state for a wrapped
 * MouseListener. It runs as a global AWT event listener. It calls mouseEntered once when the
 * pointer enters any showing target or a descendant of one. It calls mouseExited once when the
 * pointer is over none of them. The hovering flag stops repeat calls while the pointer moves
 * between children.
 */
package velox.bookmap;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class HoverDetector implements AWTEventListener {
    private final JComponent[] components;
    private final MouseListener listener;

    private boolean hovering = false;

    public HoverDetector(MouseListener listener, JComponent ... components) {
        this.components = components;
        this.listener = listener;
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        Component source = event instanceof ComponentEvent ? ((ComponentEvent) event).getComponent() : null;
        MouseEvent me = event instanceof MouseEvent ? ((MouseEvent) event) : null;
        switch (event.getID()) {
        case MouseEvent.MOUSE_ENTERED:
            // Entry is decided by the event's source component: it counts only if some showing
            // target contains it. An enter already recorded is ignored.
            if (!hovering && Arrays.stream(components).anyMatch(c -> c.isShowing()
                    && SwingUtilities.isDescendingFrom(source, c))) {
                hovering = true;
                listener.mouseEntered(me);
            }
            break;
        case MouseEvent.MOUSE_EXITED:
            // Exit is decided by screen position, not by source. The exit of a child while the
            // pointer is still inside another target's bounds keeps hovering true. The point is
            // fetched fresh for each target because convertPointFromScreen changes it in place.
            if (hovering && !Arrays.stream(components).anyMatch(c -> {
                Point p2 = me.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen(p2, c);
                return c.isShowing() && c.contains(p2);
            })) {
                hovering = false;
                listener.mouseExited(me);
            }
            break;
        }
    }

}
