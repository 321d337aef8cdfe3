/*
 * Sets the application icon list on windows that host root panes and panels, and attaches a
 * WindowStatisticsListener to each window it sets up. Icons are loaded lazily from an
 * edition-specific image, scaled to four sizes, and cached in a static list shared by all windows.
 * Windows already handled are remembered by hash code and skipped. The root pane listener calls
 * applyFrameIcon on its first ancestor change and then removes itself.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Image;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.RootPaneUI;

import velox.api.layer1.common.Log;
import velox.bookmap.FeatureFlags;
import velox.bookmap.IconLoader;

public class NewBookmapRootPaneUi extends RootPaneUI {
    
    private static Set<Integer> windowHashes = new HashSet<>();
    private static List<Image> icons = new ArrayList<>();
    
    public static ComponentUI createUI(JComponent c) {
        c.addPropertyChangeListener("ancestor", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                applyFrameIcon((JComponent) evt.getSource());
                ((JComponent) evt.getSource()).removePropertyChangeListener(this);
            }
            
        });
        return new NewBookmapRootPaneUi();
    }
    
    public static void applyFrameIcon(JComponent component) {
        Window window = SwingUtilities.getWindowAncestor(component);
        // A window whose hashCode is already recorded is skipped, so the icons and statistics
        // listener are added at most once per hash value.
        if (window != null && !windowHashes.contains(window.hashCode())) {
            if (window != null) {
                try {
                    
                    // Loads only while the cache is empty, so every window shares one scaled set
                    // until clearIcons empties it.
                    if (icons.isEmpty()) {
                        // Edition CT maps to "ct", CTU to "ctu", and any other edition to "0".
                        String editionKey = FeatureFlags.edition==FeatureFlags.EditionKind.CT?"ct":FeatureFlags.edition==FeatureFlags.EditionKind.CTU?"ctu":"0";
                        Image image = IconLoader.loadImage("resources/icons/logos/bookmap-" + editionKey + ".png");
                        // generating icons in multiple sizes
                        icons.add(image.getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
                        icons.add(image.getScaledInstance(32, 32, Image.SCALE_AREA_AVERAGING));
                        icons.add(image.getScaledInstance(64, 64, Image.SCALE_AREA_AVERAGING));
                        icons.add(image.getScaledInstance(128, 128, Image.SCALE_AREA_AVERAGING));
                    }
                    
                    window.setIconImages(icons);
                    windowHashes.add(window.hashCode());
                    Log.debug("setFrameIcon | hashCode of window = " + " + " + window.hashCode());
                } catch (IOException ex) {
                    Log.error("Image loading failed", ex);
                    // A failed load leaves the window unrecorded and without a statistics
                    // listener, so a later call tries it again.
                    return;
                }
            }
            
            window.addComponentListener(new WindowStatisticsListener(window));
        }
    }
    
    /**
     * The clear runs later on the event dispatch thread; the next window set up afterwards
     * triggers a fresh image load.
     */
    public static void clearIcons(){
        SwingUtilities.invokeLater(() -> icons.clear());
    }
    
}
