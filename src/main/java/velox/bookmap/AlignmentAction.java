/*
 * Swing action shared by three alignment toggle buttons. When one is pressed it clears the other
 * two, so the three act as one exclusive group, and it then passes this action's own fixed
 * Alignment to the callback.
 */
package velox.bookmap;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JToggleButton;

import velox.opengl.painter.data.Alignment;

public class AlignmentAction extends AbstractAction {    
    private final Alignment alignment;
    private final JToggleButton leftButton;
    private final JToggleButton centerButton;
    private final JToggleButton rightButton;
    private final Consumer<Alignment> onSelect;
    
    public AlignmentAction(Alignment alignment, JToggleButton leftButton, JToggleButton centerButton, JToggleButton rightButton, Consumer<Alignment> onSelect) {
        this.alignment = alignment;
        this.leftButton = leftButton;
        this.centerButton = centerButton;
        this.rightButton = rightButton;
        this.onSelect = onSelect;
    }
    
    /**
     * The event source is compared by equals against each button. A source that is none of the
     * three clears all of them.
     */
    public void actionPerformed(ActionEvent evt) {
        //allow only one button to be selected
        if (!evt.getSource().equals(leftButton)) {
            leftButton.setSelected(false);
        }
        if (!evt.getSource().equals(centerButton)) {
            centerButton.setSelected(false);
        }
        if (!evt.getSource().equals(rightButton)) {
            rightButton.setSelected(false);
        }
        
        // The source button's own state is never checked, so the callback fires with this
        // alignment even when the press toggled that button off.
        onSelect.accept(alignment);
    }
}
