/*
 * Applies a drag cursor for a mouse handler at the top or bottom edge, with an int state.
 */
package velox.bookmap;

import java.awt.Cursor;

public interface EdgeDragHandler {

    public enum Edge {
        TOP, BOTTOM
    }

    public void applyDragCursor(MouseHandler newListener, Cursor cursor, Edge edge, int state);
}
