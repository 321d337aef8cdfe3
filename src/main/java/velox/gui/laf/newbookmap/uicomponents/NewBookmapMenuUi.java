/*
 * Synth menu delegate that adjusts nested menus. When a submenu's popup changes visibility, its
 * window is shifted up by the popup's top inset. A shared ancestor listener widens a menu's left
 * margin by 16 when its siblings include check box or radio items. installListeners and
 * uninstallListeners must stay paired, because together they add and remove both the visible
 * listener and the client property that links a popup back to its menu.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthMenuUI;

public class NewBookmapMenuUi extends SynthMenuUI implements StatisticGatherer {

    /**
     * Runs on every visibility change of the popup. Only menus whose parent is itself a popup are
     * moved; menus on a menu bar return early. For example, a top inset of 4 moves the popup
     * window up by 4 pixels.
     */
    private PropertyChangeListener popupVisibleListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            JPopupMenu popup = (JPopupMenu) event.getSource();
            
            JMenu connectedMenu = (JMenu) popup.getClientProperty("Connected.JMenu");
            if(connectedMenu==null || !(connectedMenu.getParent() instanceof JPopupMenu)){
                return;
            }
            
            Window window = SwingUtilities.getWindowAncestor(popup);
            if (window != null) {
                window.setLocation(window.getLocation().x, window.getLocation().y - popup.getInsets().top);
            }
        }

    };

    /**
     * One static instance serves all menus. It removes itself from a menu only after applying the
     * indent; otherwise it keeps firing on later ancestor changes.
     */
    private static PropertyChangeListener ancestorListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            JMenu menu = (JMenu) event.getSource();
            // The current preferred size is pinned first. If the indent applies, the size is
            // cleared and recomputed so it includes the wider margin.
            menu.setPreferredSize(menu.getPreferredSize());
            for (Component comp : menu.getParent().getComponents()) {
                if (comp instanceof JCheckBoxMenuItem || comp instanceof JRadioButtonMenuItem) {
                    // Indent the menu text to line up with check box and radio button items
                    Insets margin = menu.getMargin();
                    margin.left += 16;
                    menu.setMargin(margin);
                    menu.setPreferredSize(null);
                    menu.setPreferredSize(menu.getPreferredSize());
                    menu.removePropertyChangeListener("ancestor", this);
                    break;
                }
            }
        }
    };

    public static ComponentUI createUI(JComponent c) {
        StatisticGatherer.gather(c);
        c.addPropertyChangeListener("ancestor", ancestorListener);
        return new NewBookmapMenuUi();
    }

    @Override
    protected void installListeners() {
        JPopupMenu popup = ((JMenu) menuItem).getPopupMenu();
        popup.addPropertyChangeListener("visible", popupVisibleListener);
        // Lets the visible listener, which only sees the popup as its event source, find the
        // owning menu.
        popup.putClientProperty("Connected.JMenu", menuItem);
        
        super.installListeners();
    }

    @Override
    protected void uninstallListeners() {
        JPopupMenu popup = ((JMenu) menuItem).getPopupMenu();
        popup.removePropertyChangeListener("visible", popupVisibleListener);
        popup.putClientProperty("Connected.JMenu", null);
        
        super.uninstallListeners();
    }

}
