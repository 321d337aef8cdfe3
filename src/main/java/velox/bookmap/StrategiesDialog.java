/*
 * Holds the plugin list window: it loads strategy runners from a bundled config resource, from
 * saved settings marked auto-load and from jar files the user picks, keeps them in two maps keyed
 * by entry-point class name, and rebuilds a selectable list of them on the Swing thread. Checkbox
 * clicks flow into setStrategyEnabled, which adds runners to layers or unloads them through the
 * StrategyLoader for their mode, then writes their info back into the shared settings map and
 * saves it. changeState moves every runner between LOADED and CONNECTED, and hideDialog goes
 * through both states to reload them. Where locks nest they are taken in the order stateLock,
 * strategiesInfo, loadedStrategies, then items or disabledStrategies.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.Layer1InternallyControllingEnable;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.common.Log;
import velox.common.DialogChoice;
import velox.common.Utils;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.EntryPointMode;
import velox.config.beans.strategy.StrategiesSettings;
import velox.config.beans.strategy.StrategyInfo;

/**
 * Extends the generic item list with one entry per listed runner plus a trailing "Add..." entry,
 * and a footer of remove, auto-load and auto-enable controls that act on the selected runner.
 */
public class StrategiesDialog extends ItemListDialog {

    /**
     * Tells updateStrategyInfo whether to write a runner's info into the settings map or drop it;
     * a runner whose autoLoad is off is dropped whichever action is asked.
     */
    enum SettingsAction {
        UPDATE, 

        REMOVE
    };

    /**
     * In LOADED, runners are unloaded and their class loaders closed. In CONNECTED, running
     * runners are loaded and the rest only get class loaders prepared, as applyStateChange does.
     */
    public enum StrategyState {
        LOADED, CONNECTED
    };

    /**
     * Serialises changeState and hideDialog so a state switch and the reload cycle run as one
     * step; state is only assigned under it, while loadStrategy, setStrategyEnabled and
     * buildLayout read state without taking it.
     */
    private Object stateLock = new Object();
    private StrategyState state = StrategyState.LOADED;

    /**
     * Replaced by applySettings; saveSettings hands this object to the SettingsManager, so edits
     * to its strategies map are pushed there only by that call.
     */
    private StrategiesSettings settings;

    private JButton removeButton;
    private JCheckBox autoLoadCheckBox;
    private JCheckBox autoEnableCheckBox;

    /**
     * Runners shown in the list, keyed by entry-point class name; insertion order sets the list
     * order and the layer position computed in setStrategyEnabled. The map also serves as the lock
     * for the runner maps and for reading the selection.
     */
    private Map<String, StrategyRunner> loadedStrategies = new LinkedHashMap<>();

    /**
     * Runners flagged detached, keyed the same way; they never get a list item but are still
     * switched by changeState and found by setStrategyEnabled, isStrategyEnabledByName and
     * rebuild.
     */
    private Map<String, StrategyRunner> disabledStrategies = new HashMap<>();

    /**
     * The map obtained from settings, which updateStrategyInfo edits in place and which doubles as
     * a lock.
     */
    private Map<String, StrategyInfo> strategiesInfo;

    /**
     * Set only by updateSelectedFromList from the selected list item and looked up only in
     * loadedStrategies; footer actions act on it and return at once when it is null.
     */
    private StrategyRunner selectedStrategy;

    /**
     * Told by notifyAnyEnabledChanged whether any running runner with its own enable control is on
     * for the current alias.
     */
    private StrategyEnabledListener enabledListener;

    /**
     * Null means the global dialog: refresh titles it global, every runner is treated as blocked
     * from enabling, and notifyAnyEnabledChanged does nothing.
     */
    private String alias;

    private final BookmapApi owner2;

    /**
     * Keys are class name, runner name and alias concatenated; reportedEnabledKeys logs a runner
     * without its own enable control once per key, while enabledRecheckStates keeps the last
     * logged state so a controlling runner is logged again only when its state flips.
     */
    private final Set<String> reportedEnabledKeys = new HashSet<>();
    private final Map<String, Boolean> enabledRecheckStates = new HashMap<>();

    /**
     * Callback through which the host learns whether the current alias has an enabled runner.
     */
    public static interface StrategyEnabledListener {
        void setAnyStrategyEnabled(boolean anyEnabled);
    }

    /**
     * buildItemsPanel runs before applySettings because the item actions triggered by the queued
     * refresh read and set the footer checkboxes.
     */
    public StrategiesDialog(BookmapApi owner2, Frame frame, String alias, StrategiesSettings settings) {
        super(new JFrame(), VersionInfo.legacy, false);
        setName("strategies-dialog");
        this.owner2 = owner2;
        this.settings = settings;
        this.strategiesInfo = settings.getStrategiesMap();
        this.alias = alias;
        setDialogHeight(700);
        buildItemsPanel();
        applySettings(settings, true);
    }

    /**
     * Order matters: a refresh is queued first, then runners from the bundled config are loaded
     * and registered, then, when strategies v2 is allowed, the saved auto-load ones; each
     * registerStrategy queues another refresh, so the list ends up showing all of them.
     */
    public void applySettings(StrategiesSettings settings, boolean initialLoad) {
        this.settings = settings;
        strategiesInfo = settings.getStrategiesMap();
        refresh();
        loadStrategiesFromConfig(initialLoad);
        if (FeatureFlags.allowStrategiesV2) {
            autoLoadStrategies(initialLoad);
        }
    }

    /**
     * For each saved info marked auto-load, reuses a listed runner with the same class name or
     * loads one from the saved file and entry point; either way the saved info is reapplied and
     * the runner registered again under its key. Wrapped, license and mode failures are logged and
     * skip that entry; any other exception is rethrown unchecked and ends the loop.
     */
    private void autoLoadStrategies(boolean initialLoad) {
        for (StrategyInfo info : settings.getStrategiesMap().values()) {
            StrategyRunner strategyRunner = loadedStrategies.get(info.entryPoint.className);
            if (info.getIsAutoLoad()) {
                if (strategyRunner == null) {
                    StrategyLoader loader = StrategyLoader.getInstance(info.entryPoint.mode);
                    try {
                        strategyRunner = loader.loadStrategyFromEntryPoint(info.file, info.entryPoint, false, true, initialLoad);
                    } catch (WrappedException e) {
                        Log.warn("Failed to load strategy from " + info.file, e);
                    } catch (ModuleNotFoundException e) {
                        Log.info("Not allowed by license: " + e.getMessage());
                    } catch (ModuleLoadException e) {
                        Log.info("Not allowed in this mode: " + e.getMessage());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                if (strategyRunner != null) {
                    strategyRunner.applyInfo(info);
                    registerStrategy(strategyRunner);
                }
            }
        }
    }

    /**
     * Reads the bundled text resource line by line, skipping blank lines and lines starting with
     * #. Every other line must be "type name path", split on the first two spaces so the path may
     * itself contain spaces; for example "attachsimple Foo <local>" gives mode ATTACH, demo true
     * and a null jar file. A failure on one line is logged and the loop moves on.
     */
    private void loadStrategiesFromConfig(boolean initialLoad) {
        try (Scanner scanner = new Scanner(getClass().getClassLoader().getResourceAsStream("resources/strategies_config.txt"))) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] parts = line.split(" ", 3);
                    if (parts.length >= 3) {
                        String strategyType = parts[0];
                        String strategyName = parts[1];
                        String jarPath = parts[2];
                        // The literal <local> yields a null file, which is passed on to the loader
                        // in place of a jar; other paths are made absolute against the working
                        // directory.
                        File jarFile = "<local>".equals(jarPath) ? null : new File(jarPath).getAbsoluteFile();
                        try {
                            EntryPointMode mode = null;
                            boolean demo = false;
                            // Types are matched case-insensitively; each simple variant maps to
                            // the same mode as its plain form but sets the demo flag. An unknown
                            // type is logged and mode stays null.
                            switch(strategyType.toLowerCase()) {
                            case "inject":
                            case "injectupper":
                                mode = EntryPointMode.INJECT_UPPER;
                                break;
                            case "injectsimple":
                                demo = true;
                                mode = EntryPointMode.INJECT_UPPER;
                                break;
                            case "injectlower":
                                mode = EntryPointMode.INJECT_LOWER;
                                break;
                            case "attach":
                                mode = EntryPointMode.ATTACH;
                                break;
                            case "attachsimple":
                                demo = true;
                                mode = EntryPointMode.ATTACH;
                                break;
                            default:
                                Log.error("Can't recognize stretegy type: " + strategyType);
                                break;
                            }
                            StrategyRunner loadedStrategy = null;
                            try {
                                StrategyLoader loader = StrategyLoader.getInstance(mode);
                                loadedStrategy = loader.loadStrategyByName(jarFile, strategyName, mode, demo, initialLoad);
                            } catch (ModuleLoadException ex) {
                                // Strategies not available in this mode are skipped silently
                            }
                            if (loadedStrategy != null) {
                                // Saved info for a config runner is looked up by the name field of
                                // the line.
                                StrategyInfo info = settings.getStrategiesMap().get(strategyName);
                                if (info != null) {
                                    loadedStrategy.applyInfo(info);
                                }

                                // This comes after applyInfo, so whatever that sets, a read-only
                                // runner leaves here not running; registerStrategy still sets
                                // running when the runner's startEnabled flag is on.
                                if (loadedStrategy.readOnly) {
                                    loadedStrategy.running = false;
                                }
                                registerStrategy(loadedStrategy);
                            }
                        } catch (ModuleNotFoundException e) {
                            Log.info("Not allowed by license: " + e.getMessage());
                        } catch (Exception e) {
                            Log.warn("Error on loading strategy: ", e);
                        }
                    } else {
                        Log.warn("Couldn't load strategy from line " + line + ": not all required parts present");
                    }
                }
            }
        }
    }

    /**
     * Builds the footer row from three equally weighted cells (remove, auto enable, auto load)
     * that stay disabled until updateButtons sees a selection.
     */
    private void buildItemsPanel() {
        removeButton = new JButton("Remove");
        removeButton.addActionListener(e -> removeSelectedStrategy());
        autoLoadCheckBox = new JCheckBox("Auto load");
        autoLoadCheckBox.addActionListener(e -> onAutoLoadChanged());
        autoEnableCheckBox = new JCheckBox("Auto enable");
        autoEnableCheckBox.addActionListener(e -> onAutoEnableChanged());
        removeButton.setEnabled(false);
        autoLoadCheckBox.setEnabled(false);
        autoEnableCheckBox.setEnabled(false);
        Insets insets = new Insets(0, 5, 0, 5);
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints removeConstraints = new GridBagConstraints();
        removeConstraints.weightx = 1;
        removeConstraints.gridx = 0;
        removeConstraints.gridy = 0;
        removeConstraints.insets = insets;
        removeConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(removeButton, removeConstraints);
        GridBagConstraints autoEnableConstraints = new GridBagConstraints();
        autoEnableConstraints.weightx = 1;
        autoEnableConstraints.gridx = 1;
        autoEnableConstraints.gridy = 0;
        autoEnableConstraints.insets = insets;
        autoEnableConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(autoEnableCheckBox, autoEnableConstraints);
        GridBagConstraints autoLoadConstraints = new GridBagConstraints();
        autoLoadConstraints.weightx = 1;
        autoLoadConstraints.gridx = 2;
        autoLoadConstraints.gridy = 0;
        autoLoadConstraints.insets = insets;
        autoLoadConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(autoLoadCheckBox, autoLoadConstraints);
        setFooter(panel);
    }

    /**
     * Rebuilds the whole list inside one Swing task, so a caller on any thread gets an
     * asynchronous rebuild and the visible list can lag behind the maps. Holding loadedStrategies
     * then items, it clears the content, shows a placeholder when nothing is loaded, adds one item
     * per listed runner and an "Add..." entry, then reselects the remembered item.
     */
    @Override
    public void refresh() {
        SwingUtilities.invokeLater(() -> {
            setTitle("Configure api plugins (" + ((alias == null) ? "global" : alias) + ")");
            synchronized (loadedStrategies) {
                synchronized (items) {
                    footer.setVisible(selectedStrategy != null);
                    content.removeAll();
                    if (loadedStrategies.size() == 0) {
                        // With no runners, the live-activation link appears only when the version
                        // is enabled and the live API flag is off; otherwise a plain label is
                        // shown.
                        if (VersionInfo.enabled && !FeatureFlags.apiLive) {
                            JEditorPane textHolder = new JEditorPane();
                            textHolder.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));
                            textHolder.setText("<html><div align=\"center\">" + "In order to activate Quotegrid API in live, please " + "<a href=\"https://quotegrid.example/strategies-live\"><font color=\"#ffffff\">click here</font></a></div></html>");
                            textHolder.setEditable(false);
                            textHolder.setHighlighter(null);
                            textHolder.setSelectionColor(null);
                            textHolder.addHyperlinkListener(new HyperlinkListener() {
                                @Override
                                public void hyperlinkUpdate(HyperlinkEvent e) {
                                    if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                                        String urlString = "quotegrid.example/strategies-live";
                                        // The scheme is prepended when missing so URI.create gives
                                        // an absolute address the desktop browser can open.
                                        if (!urlString.startsWith("http")) {
                                            urlString = "http://" + urlString;
                                        }
                                        try {
                                            Desktop.getDesktop().browse(URI.create(urlString));
                                        } catch (IOException ex) {
                                            Log.error("can't open URL: " + urlString, ex);
                                        }
                                    }
                                }
                            });
                            textHolder.setBorder(BorderFactory.createEmptyBorder(0, 100, 0, 100));
                            content.add(textHolder);
                        } else {
                            content.add(new JLabel("No strategies loaded"));
                        }
                    }
                    String aliasName = alias == null ? "" : alias;
                    // Items are rebuilt from scratch, so the listeners and callbacks below are
                    // attached anew on each refresh.
                    items.clear();
                    ButtonGroup buttonsGroup = new ButtonGroup();
                    for (StrategyRunner strategy : loadedStrategies.values()) {
                        // Runners that control their own enable state get a callback so any change
                        // they report reaches notifyAnyEnabledChanged.
                        if (strategy.strategy instanceof Layer1InternallyControllingEnable) {
                            ((Layer1InternallyControllingEnable) strategy.strategy).setInvalidateIsEnabledCallback(() -> notifyAnyEnabledChanged());
                        }
                        // Runs each time the item is selected: picks the panel source (a
                        // restriction message, a crash panel or the runner's own panels), loads it
                        // into the content area, updates the footer and stores this runner's name
                        // as the alias's last selection.
                        ClassItemPanel newItem = new ClassItemPanel(strategy.name, true, true, e -> {
                            Layer1CustomPanelsGetter result;
                            // isAllowedToEnable returns true when enabling is blocked for the
                            // current alias; with showError true a runner lacking an enabled-state
                            // provider can still be reported as blocked, unlike the checkbox
                            // checks below.
                            if (isAllowedToEnable(strategy, true)) {
                                result = ErrorPanel.createPanelForMessage("External modules are not allowed for this instrument.\n"
                                        + "On DxFeed you can check \"This is a demo account\" in connection configuration to use this strategy with delayed data.");
                            } else if (strategy.error != null) {
                                result = ErrorPanel.createPanelForException(strategy.error);
                            } else {
                                result = strategy.getCustomPanelsGetter();
                            }

                            // takePending is called only when the supplier runs and a panel source
                            // exists, picking up any text showStrategy queued for this item.
                            Supplier widgetSupplier = () -> result == null ? null : result.getCustomGuiFor(aliasName, takePending(strategy.entryPoint.className));
                            content.loadPanels(widgetSupplier, this::buildPanelsPanel);
                            updateButtons();
                            settings.setLastSelectedStrategy(aliasName, strategy.name);
                            saveSettings();
                            if (strategy.strategy instanceof Layer1Descripted) {
                                content.addNote(((Layer1Descripted) strategy.strategy).getDescription(), 13);
                            }
                        }, strategy.entryPoint.className, strategy.strategy.getClass());
                        // Checkbox clicks, whether made by the user or by doClick from the recheck
                        // callback, go through setStrategyEnabled.
                        newItem.checkBox.addActionListener(e -> setStrategyEnabled(strategy.entryPoint.className, newItem.checkBox.isSelected()));
                        buttonsGroup.add(newItem.button);
                        items.add(newItem);
                        // A runner with an error, or blocked for this alias, shows as off;
                        // otherwise its provider decides per alias, or its running flag when it
                        // has none.
                        boolean isRunning = (strategy.error != null) ? false
                                : isAllowedToEnable(strategy, false) ? false
                                        : (strategy.enabledStateProvider == null ? strategy.running : strategy.enabledStateProvider.isStrategyEnabled(alias));
                        // isEnabled reads the new checkbox before the next line restricts it, so
                        // the selection does not depend on that restriction.
                        newItem.checkBox.setSelected(isRunning && newItem.checkBox.isEnabled());
                        newItem.checkBox.setEnabled(strategy.error == null && !isAllowedToEnable(strategy, false));
                        // Only with a concrete alias: the provider calls back when its state may
                        // have changed, and the checkbox is clicked once if it disagrees, which
                        // sends the change through setStrategyEnabled. The weak reference keeps
                        // the provider from holding the checkbox after a later refresh replaces
                        // it.
                        if (alias != null && strategy.error == null && strategy.enabledStateProvider != null) {
                            WeakReference<JCheckBox> ref = new WeakReference<>(newItem.checkBox);
                            String currentAlias = alias;
                            strategy.enabledStateProvider.setStrategyEnabledRecheckCallback(currentAlias, () -> {
                                JCheckBox checkBox = ref.get();
                                if (checkBox != null) {
                                    SwingUtilities.invokeLater(() -> {
                                        if (strategy.enabledStateProvider.isStrategyEnabled(currentAlias) != checkBox.isSelected()) {
                                            checkBox.doClick(0);
                                        }
                                    });
                                }
                            });
                        }
                    }
                    // The trailing entry opens the jar picker and is clickable only when
                    // strategies v2 is allowed.
                    ItemPanel addStrategyItem = new ItemPanel("Add...", false, false, e -> addStrategyFromFile(), "Add...", "");
                    addStrategyItem.button.setEnabled(FeatureFlags.allowStrategiesV2);
                    buttonsGroup.add(addStrategyItem.button);
                    items.add(addStrategyItem);
                    // A remembered selection is restored by clicking every item with that name,
                    // and "Add..." is never restored; with none remembered, a dialog bound to an
                    // alias selects its first runner. Example: remembered "Foo" with items [Foo,
                    // Add...] clicks Foo, which runs its action and stores "Foo" again.
                    String lastSelectedStrategy = settings.getLastSelectedStrategy(aliasName);
                    if (lastSelectedStrategy != null && !lastSelectedStrategy.equals("Add...")) {
                        for (ItemPanel item : items) {
                            if (item.name.equals(lastSelectedStrategy)) {
                                item.button.doClick(0);
                            }
                        }
                    } else if (items.size() > 0 && alias != null && !"Add...".equals(items.get(0).name)) {
                        items.get(0).button.doClick(0);
                    }
                }
            }
            // super.refresh runs inside the same Swing task, after both locks are released.
            super.refresh();
        });
    }

    /**
     * Unlike setAlias this queues no refresh, so the list keeps its previous alias until something
     * else rebuilds it.
     */
    public void setAliasWithListener(String alias, StrategyEnabledListener strategyEnabledListener) {
        this.alias = alias;
        this.enabledListener = strategyEnabledListener;
        notifyAnyEnabledChanged();
    }

    /**
     * notifyAnyEnabledChanged runs right away against the maps rather than waiting for the queued
     * rebuild.
     */
    public void setAlias(String alias) {
        this.alias = alias;
        refresh();
        notifyAnyEnabledChanged();
    }

    /**
     * Lets the user pick one jar, offers its entry points in a chooser, then loads and registers
     * the chosen one with enabling requested. Cancelling or picking several files does nothing;
     * each failure is logged and shown in a warning box.
     */
    private void addStrategyFromFile() {
        FileDialog fileDialog = new FileDialog(this, "Select add-on file...", FileDialog.LOAD);
        fileDialog.setFile("*.jar");
        fileDialog.setVisible(true);
        File[] files = fileDialog.getFiles();
        if (files.length == 1) {
            File selectedFile = files[0];
            try {
                if (selectedFile.exists() && selectedFile.getName().endsWith(".jar")) {
                    // Example: an empty /x/pkg/bm-strategy-package-fs-root.jar resolves to
                    // /x/pkg/bm-strategy-package-fs-root.jar/.., which normalizes to /x/pkg, so
                    // entry points are searched in that folder.
                    if (selectedFile.toPath().getFileName().toString().equals("bm-strategy-package-fs-root.jar")
                            && selectedFile.length() == 0) {
                        // An empty marker jar stands for the folder that contains it
                        selectedFile = selectedFile.toPath().resolve("..").normalize().toFile();
                    }
                    EntryPoint[] entryPoints = StrategyLoader.findEntryPoints(selectedFile, null);
                    if (entryPoints.length > 0) {
                        EntryPointDialog dialog = new EntryPointDialog(this, entryPoints);
                        dialog.setVisible(true);
                        EntryPoint selectedEntryPoint = dialog.getSelectedEntryPoint();
                        if (selectedEntryPoint != null) {
                            // loadStrategy returns null after showing its own error box, and
                            // registerStrategy ignores null, so no second message appears.
                            StrategyRunner newStrategy = loadStrategy(selectedFile, selectedEntryPoint, true);
                            registerStrategy(newStrategy);
                        }
                    } else {
                        Log.warn("No entry points in " + selectedFile);
                        JOptionPane.showMessageDialog(this, "No entry points found in jar. Entry point is a class marked with "
                                + Layer1Attachable.class.getName() + " annotation.", "Error loading jar", JOptionPane.WARNING_MESSAGE);
                    }
                } else {
                    Log.warn("File not found or is not .jar " + selectedFile + " " + selectedFile.exists());
                    if (!selectedFile.exists()) {
                        JOptionPane.showMessageDialog(this, "<html>File " + selectedFile + " doesn't exist.<br>Please, select a vaild .jar file.",
                                "Error loading jar", JOptionPane.WARNING_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(this, "<html>File " + selectedFile + " is not .jar file.<br>Please, select a vaild .jar file.",
                                "Error loading jar", JOptionPane.WARNING_MESSAGE);
                    }
                }
            } catch (Exception e) {
                Log.warn("Failed to enumerate entry points", e);
                JOptionPane.showMessageDialog(this, "Failed to enumerate entry points. See log for more details.\n" + e.getMessage(), "Error loading jar",
                        JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Null is ignored. A startEnabled runner is marked running before it is stored; detached
     * runners go to the detached map and become the owner's alert handler, others join the list.
     * Info is saved and a refresh queued before stopAction is set; on stop that action moves the
     * runner to LOADED (which saves its info while it is still marked running), then clears
     * running and refreshes.
     */
    private void registerStrategy(StrategyRunner newStrategy) {
        if (newStrategy != null) {
            if (newStrategy.startEnabled) {
                newStrategy.running = true;
            }
            if (newStrategy.detached) {
                synchronized (disabledStrategies) {
                    disabledStrategies.put(newStrategy.entryPoint.className, newStrategy);
                }
                owner2.setAlertHandler(newStrategy);
            } else {
                synchronized (loadedStrategies) {
                    loadedStrategies.put(newStrategy.entryPoint.className, newStrategy);
                }
            }
            saveStrategyInfo(newStrategy);
            refresh();
            newStrategy.stopAction = () -> {
                applyStateChange(newStrategy, StrategyState.LOADED, true);
                newStrategy.running = false;
                refresh();
            };
        }
    }

    private void saveStrategyInfo(StrategyRunner newStrategy) {
        updateStrategyInfo(newStrategy, SettingsAction.UPDATE);
    }

    /**
     * Runs under the strategiesInfo lock and saves settings after releasing it. autoLoad false
     * turns any action into REMOVE, so only auto-load runners stay in settings. UPDATE changes an
     * existing entry in place through setInfo, otherwise adds a new one under the runner's class
     * name.
     */
    private void updateStrategyInfo(StrategyRunner newStrategy, SettingsAction action) {
        synchronized (strategiesInfo) {
            if (!newStrategy.autoLoad) {
                action = SettingsAction.REMOVE;
            }
            StrategyInfo existing;
            switch (action) {
            case UPDATE:
                existing = strategiesInfo.get(newStrategy.getClassName());
                if (existing != null) {
                    existing.setInfo(newStrategy.toInfo());
                } else {
                    strategiesInfo.put(newStrategy.getClassName(), newStrategy.toInfo());
                }
                break;
            case REMOVE:
                strategiesInfo.remove(newStrategy.getClassName());
                break;
            default:
                throw new IllegalArgumentException("Unknown update settings action: " + action);
            }
        }
        saveSettings();
    }

    /**
     * Passes whether the dialog is currently CONNECTED to the loader. Checked failures show an
     * error box and a license failure a warning box; both paths return null.
     */
    private StrategyRunner loadStrategy(File selectedFile, EntryPoint selectedEntryPoint, boolean enableStrategy) {
        try {
            StrategyLoader loader = StrategyLoader.getInstance(selectedEntryPoint.mode);
            return loader.loadStrategyFromEntryPoint(selectedFile, selectedEntryPoint, state == StrategyState.CONNECTED, true, enableStrategy);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                | IllegalArgumentException | InvocationTargetException | IOException | StrategyLoadException | StrategySaveException | ModuleLoadException
                | InterruptedException e) {
            Log.error("Error while loading strategy: " + e);
            Utils.showOptionDialog(owner, "Strategy loading failed", "Error while loading strategy: " + e, JOptionPane.ERROR_MESSAGE,
                    JOptionPane.OK_OPTION, new DialogChoice[] {DialogChoice.OK}, DialogChoice.OK);
        } catch (ModuleNotFoundException e) {
            Log.error("Error while loading strategy: " + e);
            Utils.showOptionDialog(owner, "Strategy loading failed", "Your license does not allow using the strategy. " + e.getMessage(), JOptionPane.WARNING_MESSAGE,
                    JOptionPane.OK_OPTION, new DialogChoice[] {DialogChoice.OK}, DialogChoice.OK);
        }
        return null;
    }

    /**
     * Holds strategiesInfo then loadedStrategies, as changeState does, and looks the runner up in
     * the listed map, then the detached one. Without an enabled-state provider the dialog itself
     * adds the runner to layers or unloads it and stores running; with one, the provider is told
     * for the current alias and the dialog only logs the event. Refresh and the listener notice
     * follow once the locks are released.
     */
    public void setStrategyEnabled(String className, boolean run) {
        Log.info("Stratgies dialog: " + className + " " + run);
        synchronized (strategiesInfo) {
        synchronized (loadedStrategies) {
            StrategyRunner strategyRunner = loadedStrategies.get(className);
            if (strategyRunner == null) {
                strategyRunner = disabledStrategies.get(className);
            }
            if (strategyRunner != null) {
                if (strategyRunner.enabledStateProvider == null) {
                    StrategyLoader loader = StrategyLoader.getInstance(strategyRunner.entryPoint.mode);
                    if (run) {
                        // place counts running runners of the same inject side that come earlier
                        // in list order, so the runner is inserted behind them. Example: A(upper,
                        // running), B(lower, running), C(upper, stopped), target D(upper) gives
                        // place 1. An attach target is compared against the upper side, and attach
                        // runners are never counted.
                        int place = 0;
                        EntryPointMode mode = strategyRunner.entryPoint.mode == EntryPointMode.INJECT_LOWER ? EntryPointMode.INJECT_LOWER
                                : EntryPointMode.INJECT_UPPER;
                        for (Map.Entry<String, StrategyRunner> entry : loadedStrategies.entrySet()) {
                            if (entry.getKey().equals(className)) {
                                break;
                            }
                            if (entry.getValue().running && entry.getValue().entryPoint.mode == mode) {
                                ++place;
                            }
                        }
                        try {
                            loader.addStrategyToLayers(strategyRunner, place, state == StrategyState.CONNECTED, false, true);
                        } catch (Exception e) {
                            DialogOptions.reportError(e);
                        }
                    } else if (state == StrategyState.CONNECTED) {
                        try {
                            loader.unloadStrategy(strategyRunner, true);
                        } catch (Exception e) {
                            DialogOptions.reportError(e);
                        }
                    }
                    // The flag is stored whether or not the load or unload call above threw; those
                    // errors are only reported.
                    strategyRunner.running = run;
                    saveStrategyInfo(strategyRunner);
                } else {
                    strategyRunner.enabledStateProvider.onStrategyCheckboxEnabled(alias, run);
                    DiagnosticsLogs.recordKeyEvent(StatisticKey.STRATEGY_ENABLE,
                            "className=" + strategyRunner.entryPoint.className + " name=" + strategyRunner.name + " enabled=" + run + " alias=" + alias);
                }
            } else {
                Log.error("Can't find strategy " + className + " : " + loadedStrategies.entrySet() + " | " + disabledStrategies.entrySet());
            }
        }
        }
        refresh();
        notifyAnyEnabledChanged();
    }

    /**
     * Acts only with an alias, walking the listed runners: a running one with its own enable
     * control counts toward anyEnabled when enabled for this alias and is logged whenever its
     * state differs from the last logged one; every other runner is logged once per key using
     * isStrategyEnabled. Detached runners are not considered. The listener then receives the
     * result.
     */
    private void notifyAnyEnabledChanged() {
        if (alias != null) {
            boolean anyEnabled = false;
            synchronized (loadedStrategies) {
                for (StrategyRunner strategyRunner : loadedStrategies.values()) {
                    if (strategyRunner.running && strategyRunner.strategy instanceof Layer1InternallyControllingEnable) {
                        Layer1InternallyControllingEnable controller = (Layer1InternallyControllingEnable) strategyRunner.strategy;
                        if (controller.isEnabledFor(alias)) {
                            anyEnabled = true;
                        }
                        // Example: class a.B, name Foo and alias X give the key a.BFooX.
                        String key = strategyRunner.entryPoint.className + strategyRunner.name + alias;
                        Boolean currentState = enabledRecheckStates.get(key);
                        boolean isEnabled = controller.isEnabledFor(alias);
                        if (currentState == null || currentState.booleanValue() != isEnabled) {
                            enabledRecheckStates.put(key, isEnabled);
                            DiagnosticsLogs.recordKeyEvent(StatisticKey.STRATEGY_ENABLE,
                                    "className=" + strategyRunner.entryPoint.className + " name=" + strategyRunner.name + " enabled=" + isEnabled + " alias=" + alias);
                        }
                    } else {
                        String key = strategyRunner.entryPoint.className + strategyRunner.name + alias;
                        if (!reportedEnabledKeys.contains(key)) {
                            reportedEnabledKeys.add(key);
                            DiagnosticsLogs.recordKeyEvent(StatisticKey.STRATEGY_ENABLE, "className=" + strategyRunner.entryPoint.className
                                    + " name=" + strategyRunner.name + " enabled=" + isStrategyEnabled(strategyRunner) + " alias=" + alias);
                        }
                    }
                }
            }
            if (enabledListener != null) {
                enabledListener.setAnyStrategyEnabled(anyEnabled);
            }
        }
    }

    /**
     * Only while CONNECTED is the runner unloaded and its class loader closed; a class-load
     * failure matters only if it was running and is passed to handleUnloadError. Its settings
     * entry is then dropped, it is removed from the map its detached flag selects, and the
     * selection is cleared.
     */
    private void removeSelectedStrategy() {
        if (selectedStrategy == null) {
            return;
        }
        if (state == StrategyState.CONNECTED) {
            final boolean running = selectedStrategy.running;
            StrategyLoader loader = StrategyLoader.getInstance(selectedStrategy.entryPoint.mode);
            try {
                loader.unloadStrategy(selectedStrategy, true);
                selectedStrategy.closeLoader();
            } catch (ClassLoadException e) {
                if (running) {
                    handleUnloadError(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        updateStrategyInfo(selectedStrategy, SettingsAction.REMOVE);
        // loadedStrategies is locked first, then the chosen map, matching the order used in
        // changeState.
        synchronized (loadedStrategies) {
            Map<String, StrategyRunner> map = selectedStrategy.detached ? disabledStrategies : loadedStrategies;
            synchronized (map) {
                map.remove(selectedStrategy.entryPoint.className);
            }
        }
        selectedStrategy = null;
        refresh();
    }

    /**
     * Unchecking removes the settings entry and checking writes it; autoLoad is set first so
     * updateStrategyInfo's own autoLoad check agrees with the chosen action.
     */
    private void onAutoLoadChanged() {
        if (selectedStrategy == null) {
            return;
        }
        selectedStrategy.autoLoad = autoLoadCheckBox.isSelected();
        updateStrategyInfo(selectedStrategy, autoLoadCheckBox.isSelected() ? SettingsAction.UPDATE : SettingsAction.REMOVE);
    }

    /**
     * Saved as UPDATE, which still becomes REMOVE when autoLoad is off, so auto enable persists
     * only for auto-load runners.
     */
    private void onAutoEnableChanged() {
        if (selectedStrategy == null) {
            return;
        }
        selectedStrategy.autoEnable = autoEnableCheckBox.isSelected();
        saveStrategyInfo(selectedStrategy);
    }

    /**
     * Pushes the whole settings object, including strategiesInfo edits and the last selections, to
     * the settings manager.
     */
    private void saveSettings() {
        SettingsManager.getInstance().setStrategiesSettings(settings);
    }

    /**
     * Returns the current state without taking stateLock.
     */
    public StrategyState buildLayout() {
        return state;
    }

    /**
     * Does nothing when already in newState. Otherwise, under stateLock then strategiesInfo, moves
     * every listed runner and then every detached one, stores the new state and restores the list
     * selection. If applyStateChange throws, state keeps its old value although earlier runners
     * have already moved.
     */
    public void changeState(StrategyState newState, boolean disabling) {
        synchronized (stateLock) {
            if (state == newState) {
                return;
            }
            synchronized (strategiesInfo) {
                synchronized (loadedStrategies) {
                    for (StrategyRunner strategy : loadedStrategies.values()) {
                        applyStateChange(strategy, newState, disabling);
                    }
                }
                synchronized (disabledStrategies) {
                    for (StrategyRunner strategy : disabledStrategies.values()) {
                        applyStateChange(strategy, newState, disabling);
                    }
                }
                state = newState;
                updateSelection();
            }
        }
    }

    /**
     * CONNECTED loads running runners into layers and only prepares class loaders for stopped
     * ones; wrapped failures are logged and others rethrown. LOADED unloads running runners or
     * stops idle ones, then closes the class loader if one is set. A class-load failure is
     * tolerated only for a runner that already holds an error.
     */
    private void applyStateChange(StrategyRunner strategy, StrategyState newState, boolean disabling) {
        StrategyLoader loader = StrategyLoader.getInstance(strategy.entryPoint.mode);
        switch (newState) {
        case CONNECTED:
            try {
                if (strategy.running) {
                    loader.loadStrategy(strategy, true, false, disabling);
                } else {
                    loader.prepareClassLoader(strategy);
                }
            } catch (WrappedException e) {
                Log.warn("Failed to load strategy " + strategy.name, e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            break;
        case LOADED:
            // Info is saved before unloading, so settings record the running flag as it stands
            // when leaving CONNECTED.
            saveStrategyInfo(strategy);
            try {
                if (strategy.running) {
                    loader.unloadStrategy(strategy, disabling);
                } else {
                    strategy.stop(disabling);
                }
            } catch (ClassLoadException e) {
                if (strategy.error == null) {
                    throw new RuntimeException(e);
                }
                Log.warn("Strategy crashed before, not unloading ", e);
            } catch (Exception e) {
                throw new RuntimeException("Error when unloading strategy " + strategy.name, e);
            }
            if (strategy.loader != null) {
                try {
                    strategy.closeLoader();
                } catch (Exception e) {
                    throw new RuntimeException("Error when unloading strategy " + strategy.name, e);
                }
            }
            break;
        default:
            throw new IllegalArgumentException("State " + newState + " unknown");
        }
    }

    /**
     * Same rule as in applyStateChange: tolerated with a warning only when the selected runner
     * already holds an error, otherwise rethrown unchecked.
     */
    private void handleUnloadError(ClassLoadException e) {
        if (selectedStrategy.error == null) {
            throw new RuntimeException(e);
        } else {
            Log.warn("Strategy crashed before, not unloading ", e);
        }
    }

    /**
     * Remembers the id of the selected runner item, or of the first item if that is a runner,
     * queues a rebuild, then queues a click on each item whose id matches. Both go through
     * invokeLater, so the clicks run after the queued rebuild task.
     */
    private void updateSelection() {
        String newName = null;
        synchronized (items) {
            for (ItemPanel item : items) {
                if (item instanceof ClassItemPanel && item.button.isSelected()) {
                    newName = ((ClassItemPanel) item).getId();
                }
            }
            if (newName == null && !items.isEmpty() && items.get(0) instanceof ClassItemPanel) {
                newName = ((ClassItemPanel) items.get(0)).getId();
            }
        }
        refresh();
        synchronized (items) {
            for (ItemPanel item : items) {
                if (item instanceof ClassItemPanel && ((ClassItemPanel) item).matchesId(newName)) {
                    SwingUtilities.invokeLater(() -> item.button.doClick(0));
                }
            }
        }
    }

    /**
     * Recomputes the selection, then sets the footer: built-in runners cannot be removed or change
     * auto load, and auto enable is offered only to runners that are neither read-only nor loaded.
     * Without a selection all controls are off and the footer hidden; tooltips appear only on
     * enabled boxes.
     */
    private void updateButtons() {
        updateSelectedFromList();
        boolean clickable = selectedStrategy != null;
        autoLoadCheckBox.setEnabled(clickable);
        footer.setVisible(clickable);
        if (clickable) {
            removeButton.setEnabled(!selectedStrategy.builtIn);
            autoLoadCheckBox.setEnabled(!selectedStrategy.builtIn);
            autoEnableCheckBox.setEnabled(!selectedStrategy.readOnly && !selectedStrategy.loaded);
            autoLoadCheckBox.setSelected(selectedStrategy.autoLoad);
            autoEnableCheckBox.setSelected(!selectedStrategy.readOnly && !selectedStrategy.loaded && selectedStrategy.autoEnable);
        } else {
            removeButton.setEnabled(false);
            autoEnableCheckBox.setEnabled(false);
            autoLoadCheckBox.setEnabled(false);
            autoLoadCheckBox.setSelected(false);
            autoEnableCheckBox.setSelected(false);
        }
        if (autoEnableCheckBox.isEnabled()) {
            autoEnableCheckBox.setToolTipText(
                    "<html>If selected, strategy will be automatically enabled on next start, if it was enabled before<br>" + "If not selected, strategy will " +
                            "be disabled on next start, even if it was enabled before</html>");
        } else {
            autoEnableCheckBox.setToolTipText(null);
        }
        if (autoLoadCheckBox.isEnabled()) {
            autoLoadCheckBox.setToolTipText("<html>If selected, strategy will be automatically loaded on next start, if it was loaded before<br>"
                    + "If no selected, strategy will not be loaded on next start, even if it was loaded before</html>");
        } else {
            autoLoadCheckBox.setToolTipText(null);
        }
    }

    /**
     * Takes the first selected runner item and looks it up by id in loadedStrategies only, leaving
     * null when nothing is selected or the id is absent.
     */
    private void updateSelectedFromList() {
        synchronized (loadedStrategies) {
            synchronized (items) {
                selectedStrategy = null;
                for (ItemPanel item : items) {
                    if (item instanceof ClassItemPanel) {
                        ClassItemPanel realItem = (ClassItemPanel) item;
                        if (realItem.button.isSelected()) {
                            selectedStrategy = loadedStrategies.get(realItem.getId());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the window on the Swing thread. When CONNECTED it drops to LOADED and back, which
     * unloads and reloads every runner; the nested changeState calls reenter the stateLock already
     * held.
     */
    public void hideDialog(boolean disabling) {
        synchronized (stateLock) {
            if (SwingUtilities.isEventDispatchThread()) {
                setVisible(false);
            } else {
                SwingUtilities.invokeLater(() -> setVisible(false));
            }
            if (state == StrategyState.CONNECTED) {
                changeState(StrategyState.LOADED, disabling);
                changeState(StrategyState.CONNECTED, disabling);
            }
            refresh();
        }
    }

    /**
     * Stores the text under the given id before clicking the matching item, so the item action can
     * pick it up with takePending. An open dialog is brought to the front; otherwise visibility
     * follows the flag.
     */
    public void showStrategy(boolean visible, String strategyId, String text) {
        synchronized (items) {
            for (ItemPanel item : items) {
                if (item instanceof ClassItemPanel) {
                    ClassItemPanel itemAsClass = (ClassItemPanel) item;
                    if (itemAsClass.matchesId(strategyId)) {
                        synchronized (pendingTexts) {
                            pendingTexts.put(strategyId, text);
                        }
                        itemAsClass.button.doClick(0);
                    }
                }
            }
        }
        if (isVisible()) {
            toFront();
        } else {
            super.setVisible(visible);
        }
    }

    /**
     * Returns the name of the first item matching the class, or null.
     */
    public String getStrategyTooltip(String strategyClass) {
        synchronized (items) {
            for (ItemPanel item : items) {
                if (item instanceof ClassItemPanel) {
                    ClassItemPanel itemAsClass = (ClassItemPanel) item;
                    if (itemAsClass.matchesId(strategyClass)) {
                        return itemAsClass.getName();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Looks in the listed map, then the detached one, under the loadedStrategies lock; an unknown
     * class is logged and reported as off.
     */
    public boolean isStrategyEnabledByName(String strategyClass) {
        synchronized (loadedStrategies) {
            StrategyRunner strategyRunner = loadedStrategies.get(strategyClass);
            if (strategyRunner == null) {
                strategyRunner = disabledStrategies.get(strategyClass);
            }
            if (strategyRunner != null) {
                return isStrategyEnabled(strategyRunner);
            }
            Log.warn("Strategy " + strategyClass + " not found");
            return false;
        }
    }

    /**
     * Off when the runner has an error or is blocked for the alias; otherwise its provider decides
     * for the alias, or its running flag when it has none.
     */
    public boolean isStrategyEnabled(StrategyRunner strategy) {
        if ((strategy.error != null) || isAllowedToEnable(strategy, false)) {
            return false;
        }
        if (strategy.enabledStateProvider == null) {
            return strategy.running;
        }
        return strategy.enabledStateProvider.isStrategyEnabled(alias);
    }

    /**
     * Returns true when enabling must be blocked. Example: alias X on a restricted instrument,
     * with a runner whose class lacks Internal and has a provider, gives true, while the same
     * runner on an unrestricted instrument gives false. No alias, no owner or an untracked alias
     * gives true.
     */
    private boolean isAllowedToEnable(StrategyRunner strategy, boolean showError) {
        if (alias == null || owner2 == null) {
            return true;
        }
        InstrumentTracker instrumentTracker = owner2.getInstrument(alias);
        if (instrumentTracker == null) {
            return true;
        }
        return AliasTracker.isUnrestricted(instrumentTracker.instrumentInfo) ? false
                : (strategy.strategy == null || (!showError && strategy.enabledStateProvider == null)) ? false
                        : strategy.strategy.getClass().getAnnotation(Internal.class) == null;
    }

    /**
     * Builds a fresh map from class name to display name for runners flagged showInList, listed
     * runners first and detached ones after.
     */
    public Map<String, String> rebuild() {
        synchronized (loadedStrategies) {
            Map<String, String> result = new HashMap<>();
            loadedStrategies.values().forEach(strategy -> putStrategyName(result, strategy));
            disabledStrategies.values().forEach(strategy -> putStrategyName(result, strategy));
            return result;
        }
    }

    private void putStrategyName(Map<String, String> result, StrategyRunner strategy) {
        if (strategy.showInList) {
            result.put(strategy.entryPoint.className, strategy.name);
        }
    }
}
