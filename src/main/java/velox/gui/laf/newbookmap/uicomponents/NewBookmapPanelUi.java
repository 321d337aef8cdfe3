/*
 * One lazily created panel delegate is shared by every panel. Each createUI call also adds a new
 * ancestor listener to the panel, which asks NewBookmapRootPaneUi.applyFrameIcon to set up the
 * window containing the panel whenever its ancestor changes.
 */
package velox.gui.laf.newbookmap.uicomponents;

import com.jtattoo.plaf.BasePanelUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class NewBookmapPanelUi extends BasePanelUI {
    
    private static NewBookmapPanelUi instance = null;

    public static ComponentUI createUI(JComponent c) {
        if (instance == null) {
            instance = new NewBookmapPanelUi();
        }
        
        c.addPropertyChangeListener("ancestor", new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                NewBookmapRootPaneUi.applyFrameIcon((JComponent) evt.getSource());
            }
        });
        return instance;
    }
    
}
