/*
 * Builds and shows the chart's right-click menu. The menu is assembled in three layers:
 * subclass-supplied items at the top followed by a separator, then the standard chart items chosen
 * by a MenuOptions instance. Items from an optional global extender are finally inserted ahead of
 * everything else. MenuOptions has one switch per group, each on by default unless a build flag
 * turns it off, and subclasses supply their own through createMenuOptions. populateMenu and
 * addExtensionItems are static and take the chart or axis explicitly, so they can fill a menu
 * without a module instance.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;
import velox.common.Utils;
import velox.embedded.EmbeddedConfigurator;

public class PopupMenuModule extends ChartMouseModule {

    /**
     * Each switch is a protected method, so a subclass overrides only the groups it changes. Each
     * gates one block in populateMenu; for example, showPresetItems gates the drawing menu,
     * showSnapshotItems the crosshair item and showHotkeyItems the events list.
     */
    public static class MenuOptions {
        protected boolean showTradingItems() {
            return true;
        }

        protected boolean showWindowItems() {
            return true;
        }

        protected boolean showChartSettings() {
            return !BuildFlags.simplifiedUi;
        }

        protected boolean showDrawingItems() {
            return true;
        }

        protected boolean showSettingsItems() {
            return true;
        }

        protected boolean showPresetItems() {
            return true;
        }

        protected boolean showHotkeyItems() {
            return true;
        }

        protected boolean showSnapshotItems() {
            return true;
        }

        protected boolean showSoundAlertItems() {
            return !BuildFlags.soundAlertsHidden;
        }

        protected boolean showLayoutItems() {
            return true;
        }

        protected boolean showAxisItems() {
            return true;
        }

        protected boolean showFooterItems() {
            return true;
        }
    }

    protected final PixelRange axis;

    public PopupMenuModule(SettingsNavigator chart, PixelRange axis) {
        super(chart);
        this.axis = axis;
    }

    @Override
    public int getHitIndex(MouseEvent e) {
        // Returns 1 when the event x falls inside the axis pixel range and 0 otherwise.
        return axis.containsPixel(e.getX()) ? 1 : 0;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only the right button opens a menu, while the super call still runs for every click.
        if (SwingUtilities.isRightMouseButton(e)) {
            JPopupMenu popupMenu = buildMenu(e.getX(), e.getY());
            if (popupMenu != null) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
        super.mouseClicked(e);
    }

    private JPopupMenu buildMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        List<Component> additionalItems = getExtraComponents(x, y);
        // The separator is added only with extra items, so a menu without them starts directly
        // with the standard items.
        if (additionalItems != null && !additionalItems.isEmpty()) {
            for (Component item : additionalItems) {
                menu.add(item);
            }
            menu.addSeparator();
        }

        // Extension items are added afterwards at index 0, so they end up above the extra
        // components.
        populateMenu(menu, chart, createMenuOptions());
        addExtensionItems(x, y, menu, axis, chart.getAlias());
        return menu;
    }

    public static void populateMenu(JPopupMenu menu, SettingsNavigator chart, MenuOptions options) {

        // Forces a heavyweight popup window, which Swing needs for the menu to appear above
        // heavyweight components.
        menu.setLightWeightPopupEnabled(false);

        // Created up front but added only when sound alert items are shown; choosing it calls
        // stopAlerts on the chart's provider.
        JMenuItem playSoundsMenuItem = new JMenuItem("Sound alerts");
        playSoundsMenuItem.addActionListener(e -> {
            chart.getProvider().stopAlerts();
        });
        if (options.showTradingItems()) {
            menu.add(chart.createHeatmapSettingsMenuItem());
        }
        if (options.showWindowItems()) {
            menu.add(chart.getTooltipMenuItem());
        }
        if (options.showChartSettings()) {
            JMenu chartSettingsMenu = new JMenu("Chart settings");
            chartSettingsMenu.add(chart.getMiscMenuItem());
            chartSettingsMenu.add(chart.getInheritSettingsThirdItem());
            chartSettingsMenu.addSeparator();
            chartSettingsMenu.add(chart.getInheritSettingsItem());
            chartSettingsMenu.add(chart.getInheritSettingsSecondItem());
            chartSettingsMenu.addSeparator();
            chartSettingsMenu.add(chart.getInheritSettingsMenu(false));
            menu.add(chartSettingsMenu);
        }
        // The session start item is added whatever the options say.
        menu.add(chart.createSessionStartItem());
        if (options.showDrawingItems()) {
            menu.add(chart.getTimeSlicesMenu());
        }
        if (options.showSettingsItems()) {
            menu.add(chart.getMenu());
        }
        if (options.showPresetItems()) {
            menu.add(chart.getDrawingMenu());
        }

        // The events list item needs both the global feature flag and the hotkey option.
        if (FeatureFlags.eventsList) {
            if (options.showHotkeyItems()) {
                menu.add(chart.getEventsListMenuItem());
            }
        }
        if (options.showSnapshotItems()) {
            menu.add(chart.getCrosshairMenuItem());
        }
        if (options.showSoundAlertItems()) {
            menu.add(playSoundsMenuItem);
        }
        if (options.showLayoutItems()) {
            menu.add(chart.createConfigurationItem());
        }
        // The getting-started submenu depends only on the build and version flags, not on the
        // options.
        if (BuildFlags.simplifiedUi && AppVersion.gettingStartedEnabled) {
            JMenu helpMenu = new JMenu("Getting started guide");

            JMenuItem resume = new JMenuItem("Resume from last shown slide");
            resume.addActionListener(e -> {
                CalloutManager.enable();
            });
            helpMenu.add(resume);
            JMenuItem restart = new JMenuItem("Show all slides again");
            restart.addActionListener(e -> {
                CalloutManager.restart();
            });
            helpMenu.add(restart);
            JMenuItem external = new JMenuItem("Open web page");
            external.addActionListener(e -> {
                // The browser is opened on a new thread so the menu action returns at once; an
                // IOException is logged and shown to the user as a warning dialog.
                Utils.newThread(() -> {
                    try {
                        Desktop.getDesktop().browse(URI.create("https://www.vendor.example/api/v1/redirect/callouts"));
                    } catch (IOException ex) {
                        Log.error("Config", "failed to display https://www.vendor.example/api/v1/redirect/callouts", ex);
                        JOptionPane.showMessageDialog(null,
                                "Failed to start web browser.\n" + "Do you have default browser installed and configured?",
                                "Failed to start web browser", JOptionPane.WARNING_MESSAGE);
                    }
                }).start();
            });
            helpMenu.add(external);

            menu.add(helpMenu);
        }
        // The unsubscribe item needs the axis option, the version flag and a UI that is not
        // simplified, and gets its own separator.
        if (options.showAxisItems() && VersionInfo.enabled && !BuildFlags.simplifiedUi) {
            menu.addSeparator();
            menu.add(chart.createUnsubscribeItem());
        }
        if (options.showFooterItems()) {
            menu.addSeparator();
            menu.add(chart.getVisibleComponentsMenu());
        }
    }

    /**
     * Does nothing unless a heatmap menu extender is configured and the axis is an
     * IndexedPixelRange, since the extender is given that range's value for x and pixel score for
     * y.
     */
    public static void addExtensionItems(int x, int y, JPopupMenu menu, PixelRange axis, String alias) {
        // extension items are inserted at the top of the menu
        EmbeddedConfigurator.HeatmapMenuExtender extender = AppVersion.heatmapMenuExtender;
        if (extender == null) {
            return;
        }

        if (!(axis instanceof IndexedPixelRange)) {
            return;
        }

        IndexedPixelRange pixelRange = (IndexedPixelRange) axis;

        Collection<JMenuItem> items = extender.createMenuItems(alias, pixelRange.getValue(x),
                pixelRange.getPixelScore(y));

        // Items go in at increasing indexes from 0, keeping the extender's order above all
        // existing entries, with a separator after the last. Example: two items land at 0 and 1
        // and the separator at 2. A null or empty collection adds nothing.
        if (items != null && items.size() > 0) {
            int added = 0;

            for (JMenuItem item : items) {
                menu.add(item, added++);
            }
            menu.add(new JPopupMenu.Separator(), added++);
        }
    }

    /**
     * Override point; the default enables every group the build flags allow.
     */
    protected MenuOptions createMenuOptions() {
        return new MenuOptions();
    }

    /**
     * Override point for items placed above the standard ones; null or an empty list adds neither
     * items nor a separator.
     */
    protected List<Component> getExtraComponents(int x, int y) {
        return null;
    }
}
