/*
 * Keeps a toolbar toggle button and a Crosshair menu in step with a CrosshairHost. Clicking the
 * button or the Show item switches the crosshair on the host. The host's listener pushes each
 * reported state back into both controls, and enables the lock item only while the crosshair is
 * on. Locking is delegated to the CrosshairLink, whose state is copied into the lock item each
 * time the menu is requested.
 */
package velox.bookmap;

import java.util.function.Consumer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import velox.common.Utils;

public class CrosshairControls {

    private final CrosshairHost crosshairHost;
    private final CrosshairLink lockSettings;

    private JToggleButton crosshairButton;
    private JMenu crosshairMenu;
    private JCheckBoxMenuItem showItem;
    private JCheckBoxMenuItem lockItem;

    /**
     * Guards the item listeners from reacting while createCrosshairMenu sets the lock item from
     * code.
     */
    private boolean ignoreEvents = false;

    public CrosshairControls(CrosshairHost crosshairHost, CrosshairLink lockSettings) {
        this.crosshairHost = crosshairHost;
        this.lockSettings = lockSettings;

        // Picks the icon set by comparing the active skin code with the default skin code.
        this.crosshairButton = Utils.createToggleButtonNoName(AppConfig.SkinManager.getSkinCode() == AppConfig.SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/crosshair.png" : "resources/icons/toolbar/crosshair.png",
                null, "Crosshair", "crosshair", crosshairHost.getDimension(), null);

        this.crosshairButton.addActionListener(e -> {
            crosshairHost.setCrosshairEnabled(crosshairButton.isSelected());
        });

        this.showItem = new JCheckBoxMenuItem("Show");
        this.showItem.addActionListener(e -> {
            if (!ignoreEvents) {
                crosshairHost.setCrosshairEnabled(showItem.isSelected());
            }
        });

        this.lockItem = new JCheckBoxMenuItem("Lock crosshair", lockSettings.isLocked());
        this.lockItem.addActionListener(e -> {
            if (!ignoreEvents) {
                lockSettings.toggleLock();
            }
        });

        this.crosshairMenu = new JMenu("Crosshair");
        crosshairMenu.add(showItem);
        crosshairMenu.add(lockItem);

        // Seeds the button and the Show item from the host's current state. The lock item's
        // enabled state is set only once the host's listener reports a value.
        boolean isEnabled = crosshairHost.isCrosshairEnabled();
        this.crosshairButton.setSelected(isEnabled);
        this.showItem.setSelected(isEnabled);

        crosshairHost.addCrosshairListener(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isEnabled) {
                showItem.setSelected(isEnabled);
                crosshairButton.setSelected(isEnabled);
                lockItem.setEnabled(isEnabled);
            }
        });
    }

    public JToggleButton getCrosshairButton() {
        return crosshairButton;
    }

    /**
     * Returns the same menu instance on each call, after setting the lock check mark from
     * lockSettings.
     */
    public JMenuItem createCrosshairMenu() {

        ignoreEvents = true;
        this.lockItem.setSelected(lockSettings.isLocked());
        ignoreEvents = false;

        return crosshairMenu;
    }
}
