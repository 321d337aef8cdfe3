/*
 * Popup menu separator delegate: createUI overwrites the component's preferred size, keeping its
 * current preferred width, and then returns a plain Synth separator delegate.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthSeparatorUI;

public class NewBookmapPopupMenuSeparatorUi extends SynthSeparatorUI {

    public static ComponentUI createUI(JComponent c) {
        // Force a separator height of one pixel
        c.setPreferredSize(new Dimension(c.getPreferredSize().width, 1));
        return new NewBookmapPopupMenuSeparatorUi();
    }

}
