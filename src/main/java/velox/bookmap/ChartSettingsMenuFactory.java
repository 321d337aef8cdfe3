/*
 * Builds chart-settings menu entries, and every action ends in a call on the ChartSettingsManager
 * taken from the provider at construction. The constructor registers a listener on that manager.
 * The listener rebuilds each inherit menu kept in inheritMenus, so registered menus follow the
 * manager's open symbols. dispose removes that listener again. The save, load and reset items find
 * this chart's settings through the SettingsManager singleton by chartName when clicked, not when
 * built.
 */
package velox.bookmap;

import java.awt.FileDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import velox.common.Utils;
import velox.config.beans.ChartSettings;

/**
 * Creates chart settings menu items: inherit settings from another chart,
 * save to file, load from file and reset.
 * 
 * Inherit menus registered for updates are rebuilt whenever the settings store reports a change.
 */
public class ChartSettingsMenuFactory {

    private final JFrame frame;
    private final String chartName;
    private final ChartSettings chartSettings;
    private final SettingsStoreProvider settingsStoreProvider;

    private final ChartSettingsManager settingsStore;

    /**
     * Kept in a field so that dispose can pass the same instance to removeListener.
     */
    private final Utils.Callback settingsListener;

    /**
     * Holds the menus rebuilt on each settings change. It is locked on itself in both the listener
     * and createInheritMenu. Entries are only ever added, never removed.
     */
    private List<JMenu> inheritMenus = new ArrayList<>();

    public ChartSettingsMenuFactory(JFrame frame,
                                    String chartName,
                                    ChartSettings chartSettings,
                                    SettingsStoreProvider settingsStoreProvider) {

        this.frame = frame;
        this.chartName = chartName;
        this.chartSettings = chartSettings;
        this.settingsStoreProvider = settingsStoreProvider;

        this.settingsStore = this.settingsStoreProvider.getSettingsStore();

        this.settingsListener = new Utils.Callback() {
            @Override
            public void call() {
                // Locks the same list that createInheritMenu appends to, so no menu is added while
                // the list is being walked.
                synchronized(inheritMenus) {
                    inheritMenus.forEach(menu -> populateInheritMenu(menu));
                }
            }
        };

        this.settingsStore.addListener(settingsListener);
    }

    /**
     * Returns a new menu that is filled at once. When registerForUpdates is true, the menu is also
     * rebuilt on each later settings change. Filling and registering happen under one lock, so the
     * listener cannot rebuild the list between the two steps.
     */
    public JMenu createInheritMenu(boolean registerForUpdates) {

        JMenu menu = new JMenu("Inherit chart settings from...");
        synchronized(inheritMenus) {
            populateInheritMenu(menu);

            if (registerForUpdates) {
                inheritMenus.add(menu);
            }
        }

        return menu;
    }


    /**
     * Rebuilds the menu from scratch: a Search item, then one item for each open symbol other than
     * this chart's own symbol.
     */
    private void populateInheritMenu(JMenu menu) {

        // Clears the old entries, because the same menu instance is refilled on every settings
        // change.
        menu.removeAll();

        Set<String> availableSymbols = settingsStore.getOpenSymbols();

        String currentSymbol = chartSettings.getSymbol();
        // When the chart has no symbol, the menu is left completely empty, without even the Search
        // item.
        if (currentSymbol == null) return;

        JMenuItem searchItem = new JMenuItem("Search...");
        searchItem.addActionListener(e -> {
            new InheritSettingsDialog(frame, currentSymbol, new InheritSettingsDialog.SymbolSelectionListener() {

                @Override
                public void onSymbolSelected(String symbol) {
                    // A symbol picked in the search dialog is opened with the third argument
                    // false, while a direct list entry below passes true.
                    settingsStore.openChartBySettingsName(SettingsManager.getInstance().getChartSettingsHolder(chartName, chartSettings), symbol, false, true);
                }
            }).showDialog();
        });

        menu.add(searchItem);

        // Holds the set's own monitor while its size is read and while it is iterated.
        synchronized(availableSymbols) {

            // Example: with open symbols {A, B} and current symbol A, the separator is added and
            // only B gets an item. With just {A}, neither a separator nor an item is added.
            if (availableSymbols.size() > 1)
                menu.addSeparator();

            for (String settingsName : availableSymbols) {
                if (!currentSymbol.equals(settingsName)) {
                    JMenuItem item = new JMenuItem(settingsName);

                    item.addActionListener(e -> {
                        settingsStore.openChartBySettingsName(SettingsManager.getInstance().getChartSettingsHolder(chartName, chartSettings), settingsName, true, true);
                    });

                    menu.add(item);
                }
            }
        }
    }

    public JMenuItem createSaveToFileItem() {
        JMenuItem item = new JMenuItem("Save to file");
        item.addActionListener(e -> {
            FileDialog fileDialog = new FileDialog(frame, "Select file to save the settings", FileDialog.SAVE);
            fileDialog.setDirectory(AppPaths.settingsDirectory);
            // Suggests the chart name, passed through Utils.CharEscaper.escape, plus the .bmcs
            // extension, inside the settings directory.
            fileDialog.setFile(Utils.CharEscaper.escape(chartName) + ".bmcs");
            fileDialog.setVisible(true);
            String fileName = fileDialog.getFile();
            // getFile returns null when the dialog is cancelled, and then nothing is saved.
            if (fileName == null)
                return;

            // Saves the settings looked up by chart name at click time, not the chartSettings
            // field. A false result shows a warning that names the file.
            if (!settingsStore.saveSettingsToFile(SettingsManager.getInstance().getChartSettings(chartName), new File(fileDialog.getDirectory(), fileName))) {
                JOptionPane.showMessageDialog(frame, "Failed to save chart settings to\n" + fileName, "Settings not saved", JOptionPane.WARNING_MESSAGE);
            }
        });

        return item;
    }

    public JMenuItem createLoadFromFileItem() {
        JMenuItem item = new JMenuItem("Load from file");
        item.addActionListener(e -> {
            FileDialog fileDialog = new FileDialog(frame, "Select file to load the settings", FileDialog.LOAD);
            fileDialog.setDirectory(AppPaths.settingsDirectory);
            fileDialog.setFile("*.bmcs");
            fileDialog.setVisible(true);
            String fileName = fileDialog.getFile();
            if (fileName == null) {
                return;
            }

            // Passes the settings holder, the frame and the chosen file to the manager. A false
            // result shows a warning.
            if (!settingsStore.openChartFromFile(SettingsManager.getInstance().getChartSettingsHolder(chartName, chartSettings),
                    frame, new File(fileDialog.getDirectory(), fileName))) {

                JOptionPane.showMessageDialog(frame, "Failed to load chart settings from\n" + fileName, "Settings not saved", JOptionPane.WARNING_MESSAGE);
            }
        });

        return item;
    }

    public JMenuItem createResetItem() {
        JMenuItem item = new JMenuItem("Reset this chart settings");
        item.addActionListener(e -> {
            // The reset does not touch the settings directly; it is left to openChart on the
            // manager with the flag true.
            settingsStore.openChart(SettingsManager.getInstance().getChartSettingsHolder(chartName, chartSettings), true);
        });

        return item;
    }

    /**
     * Unregisters the listener added in the constructor. Without this call, the registered menus
     * go on being rebuilt on every settings change.
     */
    public void dispose() {
        this.settingsStore.removeListener(settingsListener);
    }
}
