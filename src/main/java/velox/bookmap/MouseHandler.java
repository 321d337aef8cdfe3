/*
 * Mouse callbacks for press, drag and release; the press and drag variants come both with and
 * without the source component passed alongside the event.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.event.MouseEvent;

public interface MouseHandler {

    public void onComponentMousePressed(Component component, MouseEvent e);

    public void onMousePressed(MouseEvent e);

    public void onComponentMouseDragged(Component component, MouseEvent e);

    public void onMouseDragged(MouseEvent e);

    public void onMouseReleased(MouseEvent e);

}
