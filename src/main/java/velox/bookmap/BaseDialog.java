package velox.bookmap;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Dialog base. While shown, a dialog that processes key events sees every key event of the
 * application first (dispatchKeyEvent): Escape closes the focused dialog as its close button would,
 * and subclasses add their own keys, such as Enter for the default action.
 */
public class BaseDialog extends JDialog implements KeyEventDispatcher {

    private final boolean processKeyEvents;

    public BaseDialog(Window owner, boolean modal) {
        this(owner, modal, true);
    }

    public BaseDialog(Window owner, boolean modal, boolean processKeyEvents) {
        super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.processKeyEvents = processKeyEvents;
    }

    @Override
    public void setVisible(boolean visible) {
        if (processKeyEvents) {
            // Added before showing, because showing a modal dialog blocks until it is hidden.
            KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            manager.removeKeyEventDispatcher(this);
            if (visible) {
                manager.addKeyEventDispatcher(this);
            }
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        super.dispose();
    }

    /**
     * Returns true when the event was handled here and must not be dispatched further.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE && isFocused()) {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            return true;
        }
        return false;
    }

    /**
     * Enter pressed while this dialog has the focus.
     */
    protected boolean isEnterKeyPressed(KeyEvent e) {
        return e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER && isFocused();
    }
}
