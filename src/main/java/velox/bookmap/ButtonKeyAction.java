/*
 * Runs a Swing button's mouse listeners as a hotkey action, giving each listener a synthetic press
 * and then a release.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.KeyStroke;

public class ButtonKeyAction implements KeyAction
{
    private final JButton button;

    public ButtonKeyAction(JButton button)
    {
        this.button = button;
    }

    @Override
    public void onAction(KeyBinding binding, KeyStroke key)
    {
        // The events go straight to each listener, not through the event queue, and carry zero
        // time, modifiers, position and click count.
        for (MouseListener mouseListener : button.getMouseListeners())
        {
            mouseListener.mousePressed(new MouseEvent(
                    button, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 0, false
            ));
            mouseListener.mouseReleased(new MouseEvent(
                    button, MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 0, false
            ));
        }
    }
}
