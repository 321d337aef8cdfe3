/*
 * Synth popup menu delegate. When the popup sits in its own POPUP-type window, each preferred-size
 * request sets the transparent theme color on every container above the popup and on that window.
 * createUI also reports the component through StatisticGatherer.gather.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthPopupMenuUI;

import velox.bookmap.BookmapUiDefaults;

public class NewBookmapPopupMenuUi extends SynthPopupMenuUI implements StatisticGatherer {

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        return new NewBookmapPopupMenuUi();
    }
    
    
    // sets the theme background on all parent containers and the window when the popup has its own window
    @Override
    public Dimension getPreferredSize(JComponent c) {
        applyThemeBackground(c);
        return super.getPreferredSize(c);
    }

    private void applyThemeBackground(JComponent c) {
        Window popupWindow = SwingUtilities.getWindowAncestor(c);
        // Returns when there is no window ancestor or it is not of type POPUP, so popups drawn
        // inside an ordinary window leave that window's containers unchanged.
        if (popupWindow == null || popupWindow.getType() != Window.Type.POPUP) {
            return;
        }
        Container parent = c.getParent();
        while (parent != null) {
            // Windows are skipped in this walk; the window ancestor is colored separately below.
            if (!(parent instanceof Window)) {
                parent.setBackground(BookmapUiDefaults.transparentColor);
            }
            parent = parent.getParent();
        }
        
        Window window = SwingUtilities.getWindowAncestor(c);
        if (window != null) {
            window.setBackground(BookmapUiDefaults.transparentColor);
        }
    }

}
