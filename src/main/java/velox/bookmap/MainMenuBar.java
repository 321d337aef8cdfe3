/*
 * Builds the main window's Swing menu bar (File, an optional Connections menu, Settings, Help, and
 * a Feedback menu added later by finishLayout) and wires each item to a ChartActions host
 * callback, to the BookmapApi controller, or straight to stored settings. The constructor reads
 * feature flags, version info and stored settings once, so most items are fixed when the bar is
 * built. Connections and Settings refresh part of their content each time they open, through
 * MenuListeners. Other threads can call the public methods to enable items and to add or remove
 * plugin submenus, and those methods post their Swing work to the event dispatch thread.
 */
package velox.bookmap;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTimeZone;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.Layer1ApiUserMessageModifyStrategiesMainMenu;
import velox.common.Utils;
import velox.config.beans.ReplaySettings;
import velox.config.beans.TimeZoneSettings;
import velox.config.beans.UpdateSettings;
import velox.opengl.painter.BookMapPainterGlCore;

/**
 * Menus appear left to right in the order they are added: File, Connections when the host has
 * items, Settings, Help, then Feedback from finishLayout. Most handlers only forward the click to
 * the host or the controller, so the real behaviour of an item lives there.
 */
public class MainMenuBar extends JMenuBar {
    /**
     * Gives the running state and the current instrument's frame, which most dialogs here use as
     * their parent. It also takes the pause, resume, flush and subscription calls that several
     * items make.
     */
    private BookmapApi controller;
    /**
     * Receives most item clicks. Its runtime type decides whether the replay-only data file item
     * is built, and its item list decides whether the Connections menu exists.
     */
    private ChartActions host;

    JMenuItem activateItem = new JMenuItem("Activate...");
    JMenuItem deactivateItem = new JMenuItem("Deactivate");
    /**
     * Starts unchecked and is only shown when the allow_main_window_always_on_top setting is "1".
     * Each click passes the new check state to the host.
     */
    final JCheckBoxMenuItem alwaysOnTopItem = new JCheckBoxMenuItem("Always on top", false);
    /**
     * Public and created with the bar, but it gets a listener and a place in File only when the
     * controller reports running at construction.
     */
    public final JMenuItem listInstrumentsItem = new JMenuItem("List instruments with Alex Rivers' notes");

    /**
     * Stays null unless the controller had a callback at construction; setAccountInfoEnabled
     * checks for that.
     */
    private JMenuItem accountInfoItem;
    private final JMenuItem resetChartSettingsItem;
    private final JMenuItem chartRefreshRateItem;
    private final JMenuItem ordersDialogsItem;
    /**
     * Created disabled in the constructor; enableImportOrders is the only code here that switches
     * it on.
     */
    private JMenuItem importOrdersItem;
    private JMenuItem exportOrdersItem;
    /**
     * Both export items stay null unless one of the two export flags was on at construction.
     */
    private JMenuItem exportFeedItem;
    /**
     * Null when strategies are not allowed. addStrategyMenu and removeStrategyMenu return before
     * touching it in that case, so it is never dereferenced while null.
     */
    private final JMenu strategiesMenu;
    private final JMenuItem configureApiPluginsItem;
    /**
     * Maps a plugin menu name to its submenu inside strategiesMenu. Reads and writes happen only
     * inside blocks synchronized on this map.
     */
    private final Map<String, JMenu> strategyMenus = new HashMap<>();
    private final JMenuItem memoryAllocationItem;
    private final JMenuItem smoothingItem;
    private final JMenuItem gpuAccelerationItem;
    private final JMenuItem monitorGpuItem;
    private final JMenuItem disableDirect3dItem;
    private final JMenuItem diagnosticsLogsItem;

    /**
     * Builds every menu in one pass on the calling thread. Because it creates Swing components, it
     * belongs on the event dispatch thread. Flags and settings are only sampled here, so later
     * changes to them do not add or remove items, apart from Connections and the strategy
     * submenus.
     */
    public MainMenuBar(ChartActions host, BookmapApi controller) {
        this.controller = controller;
        this.host = host;
        // File is built top to bottom. Each optional group ends with its own separator, so the
        // sections stay apart whichever flags are on.
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // The workspace group exists only when VersionInfo.enabled is set, and it ends with a
        // separator before the rest of File.
        if (VersionInfo.enabled) {
            JMenuItem createWorkspaceItem = new JMenuItem("Create New Workspace");
            // The platform menu shortcut modifier: Ctrl on Windows and Linux, Command on macOS. So
            // this item reads Ctrl+N or Cmd+N.
            int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            createWorkspaceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMask));
            createWorkspaceItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.resetView();
                }

            });
            fileMenu.add(createWorkspaceItem);

            JMenuItem openWorkspaceItem = new JMenuItem("Open Workspace");
            openWorkspaceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutKeyMask));
            openWorkspaceItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.lockLayout();
                }

            });
            fileMenu.add(openWorkspaceItem);

            JMenuItem saveWorkspaceItem = new JMenuItem("Save Workspace");
            saveWorkspaceItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.maximizePanel();
                }

            });
            fileMenu.add(saveWorkspaceItem);

            JMenuItem saveAsItem = new JMenuItem("Save Workspace As...");
            // Combines the platform modifier with Shift, giving Ctrl+Shift+S or Cmd+Shift+S.
            saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask | KeyEvent.SHIFT_MASK));
            saveAsItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.openSettings();
                }

            });
            fileMenu.add(saveAsItem);

            fileMenu.addSeparator();
        }

        // Only a ReplayPanel host gets the data file item. The int constructor argument is the
        // item's mnemonic, not a shortcut.
        if (host instanceof ReplayPanel) {
            JMenuItem loadDataFileItem = new JMenuItem("Open data file", KeyEvent.VK_O);
            loadDataFileItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.openFeed();
                }

            });
            fileMenu.add(loadDataFileItem);
            fileMenu.addSeparator();
        }

        // Created disabled, so orders cannot be imported until enableImportOrders runs. Clicking
        // it calls controller.pause.
        importOrdersItem = new JMenuItem("Import orders file");
        importOrdersItem.addActionListener(event -> controller.pause());
        fileMenu.add(importOrdersItem);
        importOrdersItem.setEnabled(false);

        // Either flag builds the Export submenu. Each click is still checked against
        // allowDataExport through Utils.isRestricted, and when that reports restricted the click
        // does nothing.
        if (FeatureFlags.allowDataExport || FeatureFlags.exportEnabled) {
            JMenu exportSubMenu = new JMenu("Export...");
            fileMenu.add(exportSubMenu);
            exportFeedItem = new JMenuItem("Export feed");
            exportFeedItem.addActionListener(event -> {
                    if (!Utils.isRestricted(FeatureFlags.allowDataExport)) {
                        controller.showMessage(false, null);
                    }
                });
            exportSubMenu.add(exportFeedItem);

            exportOrdersItem = new JMenuItem("Export orders");
            exportOrdersItem.addActionListener(event -> {
                    if (!Utils.isRestricted(FeatureFlags.allowDataExport)) {
                        controller.resume();
                    }
                });
            exportSubMenu.add(exportOrdersItem);
        }

        fileMenu.addSeparator();
        // Checked once. If the controller is not running when the bar is built, this item is never
        // wired or shown, even if it starts running later.
        if (controller.isRunning()) {
            listInstrumentsItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.deleteItem();
                }

            });
            fileMenu.add(listInstrumentsItem);
            fileMenu.addSeparator();
        }

        JMenuItem listCrossPairsItem = new JMenuItem("List cross instrument trading pairs");
        listCrossPairsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.exportChart();
            }

        });
        fileMenu.add(listCrossPairsItem);

        fileMenu.addSeparator();
        // The Alerts item and its trailing separator are both left out when
        // BuildFlags.alertsDisabled is set.
        if (!BuildFlags.alertsDisabled) {
            JMenuItem alertsItem = new JMenuItem("Alerts", KeyEvent.VK_A);
            alertsItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.toggleGrid();
                }

            });
            fileMenu.add(alertsItem);
            fileMenu.addSeparator();
        }

        JMenuItem showLogItem = new JMenuItem("Show log file", KeyEvent.VK_S);
        showLogItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.startFeed();
            }

        });
        fileMenu.add(showLogItem);
        fileMenu.addSeparator();

        JMenuItem openHomeDirItem = new JMenuItem("Open user folder", KeyEvent.VK_O);
        openHomeDirItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.zoomToFit();
            }

        });
        fileMenu.add(openHomeDirItem);

        // The Refresh submenu is another section present only with VersionInfo.enabled. It sits
        // just before Exit, behind its own separator.
        if (VersionInfo.enabled) {
            fileMenu.addSeparator();
            JMenu refreshMenu = new JMenu("Refresh Quotaris");
            JMenuItem refreshNowItem = new JMenuItem("Now");
            refreshNowItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // The host action runs only when the dialog returns YES; any other result
                    // leaves everything as it was. The dialog is parented on the current
                    // instrument's frame.
                    if (Utils.showOptionDialog(controller.getCurrentInstrument().getFrame(),
                            "Refresh confirmation",
                            "Do you want to perform a refresh?\nData received prior to refresh will be loaded according to historical data settings.\n" +
                                    "\n" +
                                    "If data recording is active old data will be saved in a separate file and new file\nwill be created for new data.\n\n" +
                                    "Hint: if you want refresh to completely clear the data make sure you have selected \"None\"\nfor historical data when adding the instrument.",
                            3,
                            0,
                            new velox.common.DialogChoice[]{velox.common.DialogChoice.YES, velox.common.DialogChoice.NO},
                            velox.common.DialogChoice.YES) ==
                            velox.common.DialogChoice.YES) {
                        host.goToLatest();
                    }
                }
            });
            refreshMenu.add(refreshNowItem);

            JMenuItem refreshScheduleItem = new JMenuItem("Schedule");
            refreshScheduleItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    host.highlightLevel();
                }
            });
            refreshMenu.add(refreshScheduleItem);
            refreshMenu.addSeparator();
            JMenuItem refreshAndDeleteFiles = new JMenuItem("Refresh and clear data library");
            refreshAndDeleteFiles.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent)
                {
                    // The library is cleared first. If clear throws, the error is logged and
                    // shown, and the handler returns before the host call, so a failed clear never
                    // reaches exitChart.
                    try {
                        DataLibrary.clear();
                    } catch (IOException e) {
                        Log.error("Failed to clear data library", e);
                        JOptionPane.showMessageDialog(controller.getCurrentInstrument().getFrame(),
                                "Failed to clear data library. Refresh was not performed.",
                                "Refresh failed", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    host.exitChart();
                }
            });
            refreshMenu.add(refreshAndDeleteFiles);

            fileMenu.add(refreshMenu);
        }

        fileMenu.addSeparator();
        JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
        exitItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.openDialog();
            }

        });
        fileMenu.add(exitItem);

        this.add(fileMenu);

        // Connections is created only when the host returns a non-null item list at construction;
        // a null list means no menu at all, not an empty one.
        if (host.getItems() != null) {
            JMenu connections = new JMenu("Connections");
            connections.setName("connections-menu");
            connections.setMnemonic(KeyEvent.VK_C);
            // This only installs the listener; the items themselves are built each time the menu
            // opens.
            populateConnectionsMenu(connections, host);
            this.add(connections);
            CalloutManager.showCallout(2, connections);
        }

        JMenu settingsMenu = new JMenu("Settings");
        settingsMenu.setName("menubar_settings");
        settingsMenu.setMnemonic(KeyEvent.VK_S);
        // Only the exact string "1" shows the item; a missing or different value hides it.
        if ("1".equals(SettingsStore.getSetting("allow_main_window_always_on_top"))) {
            alwaysOnTopItem.setMnemonic(KeyEvent.VK_A);
            alwaysOnTopItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.setAutoScroll(alwaysOnTopItem.isSelected());
                }

            });
            settingsMenu.add(alwaysOnTopItem);
            settingsMenu.addSeparator();
        }

        // Exists only when the controller has a callback. It stays disabled until
        // setAccountInfoEnabled(true) is called.
        if (controller.getCallback() != null) {
            accountInfoItem = new JMenuItem("Account info ...");
            accountInfoItem.setEnabled(false);
            accountInfoItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.increaseScale();
                }

            });
            settingsMenu.add(accountInfoItem);
            settingsMenu.add(new JSeparator());
        }

        final JMenuItem colorSettingsItem = new JMenuItem("Color settings");
        colorSettingsItem.setMnemonic(KeyEvent.VK_C);
        colorSettingsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.quitApp();
            }

        });
        settingsMenu.add(colorSettingsItem);

        JMenuItem configurationItem = new JMenuItem("Configuration");
        configurationItem.setName("menubar_settings_configuration");
        configurationItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.updateSettings();
            }

        });
        settingsMenu.add(configurationItem);

        // Hidden when hideApiPluginsConfiguration is set. When strategies are allowed, the
        // strategies submenu further down holds another item that calls the same host method.
        if (!FeatureFlags.hideApiPluginsConfiguration) {
            JMenuItem apiPluginsConfigurationItem = new JMenuItem("Api plugins configuration");
            apiPluginsConfigurationItem.setName("menubar_settings_addons");
            apiPluginsConfigurationItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.undoAction();
                }

            });
            settingsMenu.add(apiPluginsConfigurationItem);
        }

        JMenuItem pluginsItem = new JMenuItem("Manage plugins");
        pluginsItem.setName("menubar_settings_plugins");
        pluginsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Reaches the host through the outer instance's field, which holds the same object
                // the other handlers capture from the constructor parameter.
                MainMenuBar.this.host.validateInput();
            }

        });
        settingsMenu.add(pluginsItem);

        settingsMenu.addSeparator();
        // Every time zone handler below captures this one settings instance, so they all read and
        // write the object fetched here.
        final TimeZoneSettings timeZoneSettings = SettingsManager.getInstance().getGeneralSettings().getTimeZoneSettings();
        TimeZoneSettings.TimeZoneType timeZoneType = timeZoneSettings.getTimeZoneType();

        JMenu timeZoneMenu = new JMenu("Time zone");
        settingsMenu.add(timeZoneMenu);
        // Each radio starts selected only if its type matches the stored one. The local label
        // embeds the JVM default zone as TimeZoneItem formats it, and that label is computed once.
        JRadioButtonMenuItem localTimeItem = new JRadioButtonMenuItem("Local time - "
                + new TimeZoneDialog.TimeZoneItem(DateTimeZone.getDefault(), null).toString(),
                timeZoneType == TimeZoneSettings.TimeZoneType.LOCAL);
        JRadioButtonMenuItem utcItem = new JRadioButtonMenuItem("UTC",
                timeZoneType == TimeZoneSettings.TimeZoneType.UTC);
        JRadioButtonMenuItem customItem = new JRadioButtonMenuItem("Custom - "
                + timeZoneSettings.getCustomTimeZoneAsString(),
                timeZoneType == TimeZoneSettings.TimeZoneType.CUSTOM);
        // The group makes the three radios mutually exclusive. Configure stays outside it because
        // it is a plain item.
        ButtonGroup timeZonesGroup = new ButtonGroup();
        timeZonesGroup.add(utcItem);
        timeZonesGroup.add(localTimeItem);
        timeZonesGroup.add(customItem);
        JMenuItem configureCustimTimeZoneItem = new JMenuItem("Configure...");
        // Shared by all four handlers. It pushes the zone now stored in the settings into
        // TimeContext, then asks the host to reload. TimeContext is updated first, so the reload
        // sees the new default.
        Runnable reloadAppTimeZone = () -> {
            TimeContext.setDefaultTimeZone(timeZoneSettings.getDateTimeZone().toTimeZone());
            host.reloadSettings();
        };
        localTimeItem.addActionListener(e -> {
            timeZoneSettings.setTimeZoneType(TimeZoneSettings.TimeZoneType.LOCAL);
            reloadAppTimeZone.run();
        });
        utcItem.addActionListener(e -> {
            timeZoneSettings.setTimeZoneType(TimeZoneSettings.TimeZoneType.UTC);
            reloadAppTimeZone.run();
        });
        customItem.addActionListener(e -> {
            timeZoneSettings.setTimeZoneType(TimeZoneSettings.TimeZoneType.CUSTOM);
            reloadAppTimeZone.run();
        });
        // The selection is read as soon as setVisible returns. A null result leaves the stored id,
        // the label and the selection unchanged.
        configureCustimTimeZoneItem.addActionListener(e -> {
            TimeZoneDialog dialog =
                    new TimeZoneDialog(controller.getCurrentInstrument().getFrame(), timeZoneSettings.getDateTimeZone());
            dialog.setVisible(true);
            DateTimeZone newTimeZone = dialog.getSelectedTimeZone();
            if (newTimeZone != null) {
                timeZoneSettings.setCustomTimezoneId(newTimeZone.getID());
                // The label is refreshed before the click, so the radio shows the new zone.
                // doClick(0) selects Custom and fires its listener, which sets type CUSTOM and
                // reloads; the call after it reloads a second time.
                customItem.setText("Custom - " + timeZoneSettings.getCustomTimeZoneAsString());
                customItem.doClick(0);
                reloadAppTimeZone.run();
            }
        });
        timeZoneMenu.add(localTimeItem);
        timeZoneMenu.add(utcItem);
        timeZoneMenu.add(customItem);
        timeZoneMenu.add(configureCustimTimeZoneItem);

        settingsMenu.addSeparator();
        final JCheckBoxMenuItem resetZoomOnSubscriptionItem = new JCheckBoxMenuItem("Reset zoom on subscription");
        // The initial check comes from settings. Each click writes the new state back, fetching
        // the settings again through SettingsManager.
        resetZoomOnSubscriptionItem.setSelected(SettingsManager.getInstance().getGeneralSettings().isResetZoomOnSubscribe());
        resetZoomOnSubscriptionItem.addActionListener(
                event -> SettingsManager.getInstance().getGeneralSettings()
                        .setIsResetZoomOnSubscribe(resetZoomOnSubscriptionItem.isSelected()));
        settingsMenu.add(resetZoomOnSubscriptionItem);

        settingsMenu.addSeparator();
        ordersDialogsItem = new JMenuItem("Orders-related dialogs configuration");
        ordersDialogsItem.addActionListener(event -> host.resizeChart());
        settingsMenu.add(ordersDialogsItem);

        settingsMenu.addSeparator();
        resetChartSettingsItem = new JMenuItem("Reset all chart settings");
        resetChartSettingsItem.setMnemonic(KeyEvent.VK_R);
        resetChartSettingsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.applyStyle();
            }

        });
        settingsMenu.add(resetChartSettingsItem);

        settingsMenu.addSeparator();
        chartRefreshRateItem = new JMenuItem("Chart refresh rate");
        chartRefreshRateItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.copyData();
            }

        });
        settingsMenu.add(chartRefreshRateItem);

        settingsMenu.addSeparator();
        // Read once, only to choose which replay startup radio starts selected.
        ReplaySettings.StartupAction selectedReplayStartupAction =
                SettingsManager.getInstance().getGeneralSettings().getReplaySettings().getStartupAction();
        // A bound method reference, so getReplaySettings() is evaluated here. All three radios
        // write to the ReplaySettings instance that exists at construction, not to one fetched at
        // click time.
        Consumer<ReplaySettings.StartupAction> startupActionSelectedConsumer =
                SettingsManager.getInstance().getGeneralSettings().getReplaySettings()::setStartupAction;
        JMenu replayStartupMenu = new JMenu("Replay startup action");
        ButtonGroup replayStartupItemsGroup = new ButtonGroup();
        // Label-to-value mapping: None is NONE, Load last replayed file is LOAD_LAST_REPLAY_FILE,
        // and Load last used file is LOAD_LAST_USED_FILE. The group keeps only one selected.
        JRadioButtonMenuItem noReplayStartupItem = new JRadioButtonMenuItem("None");
        noReplayStartupItem.setSelected(selectedReplayStartupAction == ReplaySettings.StartupAction.NONE);
        noReplayStartupItem.addActionListener(
                event -> startupActionSelectedConsumer.accept(ReplaySettings.StartupAction.NONE));
        replayStartupMenu.add(noReplayStartupItem);
        replayStartupItemsGroup.add(noReplayStartupItem);
        JRadioButtonMenuItem lastReplayedFileItem = new JRadioButtonMenuItem("Load last replayed file");
        lastReplayedFileItem.setSelected(selectedReplayStartupAction == ReplaySettings.StartupAction.LOAD_LAST_REPLAY_FILE);
        lastReplayedFileItem.addActionListener(
                (event -> startupActionSelectedConsumer.accept(ReplaySettings.StartupAction.LOAD_LAST_REPLAY_FILE)));
        replayStartupMenu.add(lastReplayedFileItem);
        replayStartupItemsGroup.add(lastReplayedFileItem);
        JRadioButtonMenuItem lastReplayFileItem = new JRadioButtonMenuItem("Load last used file");
        lastReplayFileItem.setSelected(selectedReplayStartupAction == ReplaySettings.StartupAction.LOAD_LAST_USED_FILE);
        lastReplayFileItem.addActionListener(
                (event -> startupActionSelectedConsumer.accept(ReplaySettings.StartupAction.LOAD_LAST_USED_FILE)));
        replayStartupMenu.add(lastReplayFileItem);
        replayStartupItemsGroup.add(lastReplayFileItem);

        settingsMenu.add(replayStartupMenu);

        settingsMenu.addSeparator();
        // The replay orders toggle appears only when VersionInfo.enabled is off, the opposite
        // condition from the workspace items.
        if (!VersionInfo.enabled) {
            final JCheckBoxMenuItem replayOrdersItem = new JCheckBoxMenuItem("Replay recorded orders");
            replayOrdersItem.setMnemonic(KeyEvent.VK_R);
            // Any stored value other than "0", including a missing setting, turns replayed orders
            // on. This also sets the orders choice replays are opened with during construction.
            LoadSettings.current.ordersEnabled = !"0".equals(SettingsStore.getSetting("replay_orders"));
            replayOrdersItem.setSelected(LoadSettings.current.ordersEnabled);
            replayOrdersItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    // Updates the in-memory flag, stores it as "1" or "0", then calls
                    // controller.flush. The stored value is what the constructor reads when the
                    // bar is next built.
                    LoadSettings.current.ordersEnabled = replayOrdersItem.isSelected();
                    SettingsStore.putSetting("replay_orders",
                            LoadSettings.current.ordersEnabled ? "1" : "0");
                    controller.flush();
                }

            });
            settingsMenu.add(replayOrdersItem);
        }

        // Both final fields must be assigned on every path, so the else branch sets them to null.
        // The submenu starts with the Configure item alone, and the strategy add and remove
        // methods rely on that through their component counts.
        if (FeatureFlags.ChartOptions.allowStrategies) {
            settingsMenu.addSeparator();
            strategiesMenu = new JMenu("Api plugins configuration");
            configureApiPluginsItem = new JMenuItem("Configure api plugins");
            configureApiPluginsItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    host.undoAction();
                }
            });

            strategiesMenu.add(configureApiPluginsItem);
            settingsMenu.add(strategiesMenu);
        } else {
            strategiesMenu = null;
            configureApiPluginsItem = null;
        }

        settingsMenu.addSeparator();
        // Always built, but added to Settings only when VersionInfo.memoryAllocationAvailable is
        // set.
        memoryAllocationItem = new JMenuItem("Memory allocation");
        memoryAllocationItem
                .setToolTipText("Configure how much memory quotaris is allowed to use");
        memoryAllocationItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Each click builds a new dialog owned by the current instrument's frame.
                new MemoryAllocationDialog(controller.getCurrentInstrument().getFrame()).setVisible(true);
            }
        });
        if (VersionInfo.memoryAllocationAvailable) {
            settingsMenu.add(memoryAllocationItem);
        }

        smoothingItem = new JCheckBoxMenuItem("Enable smoothing");
        smoothingItem.setToolTipText("Enables smoother heatmap movement");
        // The initial check mirrors the painter's shader flag, and each click writes the new state
        // back to the painter.
        smoothingItem.setSelected(BookMapPainterGlCore.getEnableShaders());
        smoothingItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                BookMapPainterGlCore.setShadersEnabled(smoothingItem.isSelected());
            }

        });
        settingsMenu.add(smoothingItem);

        // No initial selection is set here. The Settings menu listener sets it from BookMapCanvas
        // each time the menu opens.
        gpuAccelerationItem = new JCheckBoxMenuItem("GPU acceleration");
        gpuAccelerationItem
                .setToolTipText("<html>Utilize GPU capabilities to render heatmap.<br>" +
                        "Disabling this might improve stability with certain GPU's and driver versions,<br>" +
                        "but will negatively affect performance. Updating GPU driver is recommended first.</html>");

        gpuAccelerationItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Smoothing is greyed out whenever GPU acceleration is unchecked. Then the canvas
                // flag is stored inverted, and the controller clears its subscriptions.
                smoothingItem.setEnabled(gpuAccelerationItem.isSelected());
                BookMapCanvas.setGpuAccelerationDisabled(!gpuAccelerationItem.isSelected());
                controller.clearSubscriptions();
            }
        });
        settingsMenu.add(gpuAccelerationItem);

        monitorGpuItem = new JCheckBoxMenuItem("Monitor GPU performance", BookMapCanvas.isGpuLagDetectionOn());
        monitorGpuItem.setToolTipText("<html>Quotaris will disable GPU rendering if performance drops too low.<br>" +
                "If you believe it's a false-positive you can forbid quotaris from disabling GPU acceleration automatically.<br>" +
                "You will still be able to disable GPU acceleration manually if you'll want to.<br>" +
                "<br>" +
                "If checked, Quotaris will monitor for certain known issues " +
                "(i.e. specific parts of rendering getting unreasonably slow).<br>"
                + "This can happen on some old/incompatible configurations.<br>" +
                "Updating GPU driver is recommended to get GPU acceleration working.</html>");
        // Only updates the canvas lag-detection flag; the initial check came from
        // isGpuLagDetectionOn.
        monitorGpuItem.addActionListener(e -> {
            BookMapCanvas.setGpuLagDetectionOn(monitorGpuItem.isSelected());
        });
        settingsMenu.add(monitorGpuItem);

        disableDirect3dItem =
                new JCheckBoxMenuItem("Disable Direct3D use for UI", ChartOptionFlags.isDirect3dDisabled());
        disableDirect3dItem.setToolTipText("<html>Enable if you see parts of quotaris rendered in wrong places<br>" +
                "Some GPU/driver version combinations have issues with rendering that Java uses by default.<br>" +
                "Updating GPU driver is recommended first.</html>");
        disableDirect3dItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // The flag is saved at once, but the message tells the user it applies only after
                // a restart.
                ChartOptionFlags.setDirect3dDisabled(disableDirect3dItem.isSelected());
                JOptionPane.showMessageDialog(controller.getCurrentInstrument().getFrame(),
                        "Value will be applied on next startup. Please restart quotaris.",
                        "Restart required", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        settingsMenu.add(disableDirect3dItem);
        // Not added to Settings; finishLayout places it in the Feedback menu, and until then
        // it is shown nowhere.
        diagnosticsLogsItem = new JCheckBoxMenuItem("Enable diagnostics logs");

        diagnosticsLogsItem.setToolTipText("<html>Enabling diagnostics log will help us make Quotaris better</html>");
        diagnosticsLogsItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Writes the choice straight to DiagnosticsLogs, with no restart notice, unlike
                // the Direct3D item.
                DiagnosticsLogs.setEnabled(diagnosticsLogsItem.isSelected());
            }
        });
        // The selection mirrors the current state. The checkbox is disabled when isNotRestricted
        // returns false, so it cannot be toggled then.
        diagnosticsLogsItem.setSelected(DiagnosticsLogs.isEnabled());
        diagnosticsLogsItem.setEnabled(DiagnosticsLogs.isNotRestricted());

        // Each time Settings opens, the GPU and smoothing items are resynced from BookMapCanvas.
        // Their checks then match the canvas even when its flag was changed outside these items.
        settingsMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent entries) {
                gpuAccelerationItem.setSelected(!BookMapCanvas.isGpuAccelerationDisabled());
                smoothingItem.setEnabled(!BookMapCanvas.isGpuAccelerationDisabled());
            }

            @Override
            public void menuDeselected(MenuEvent menuEvent) {

            }

            @Override
            public void menuCanceled(MenuEvent menuEvent) {

            }
        });
        this.add(settingsMenu);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem symbolsItem = new JMenuItem("Symbols");
        symbolsItem.setMnemonic(KeyEvent.VK_L);
        symbolsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    // Browses on the calling thread, unlike the other Help links, which use a new
                    // thread. An IOException is logged and reported with showBrowserFailure.
                    Desktop.getDesktop().browse(URI.create("https://www.quotaris.example/api/v1/redirect/symbol-table"));
                } catch (IOException e) {
                    Log.error("Failed to open the symbols page", e);
                    showBrowserFailure();
                }
            }

        });
        helpMenu.add(symbolsItem);

        helpMenu.addSeparator();
        JMenuItem portalItem = new JMenuItem("Quotaris Portal");
        portalItem.setMnemonic(KeyEvent.VK_S);
        portalItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                // Utils.newThread moves the browser launch off the event dispatch thread. The
                // thread is started right away, and a failure is logged and reported.
                Utils.newThread(() -> {

                    try {
                        Desktop.getDesktop().browse(URI.create("https://www.quotaris.example/api/v1/redirect/portal"));
                    } catch (IOException e) {
                        Log.error("Config", "failed to display https://www.quotaris.example/api/v1/redirect/portal", e);
                        showBrowserFailure();
                    }
                }).start();
            }

        });
        helpMenu.add(portalItem);

        JMenuItem userGuideItem = new JMenuItem("User Guide");
        userGuideItem.setMnemonic(KeyEvent.VK_U);
        //User Guide
        userGuideItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                Utils.newThread(() -> {

                    try {
                        Desktop.getDesktop().browse(URI.create("https://www.quotaris.example/api/v1/redirect/user-guide"));
                    } catch (IOException e) {
                        Log.error("Config", "failed to display https://www.quotaris.example/api/v1/redirect/user-guide", e);
                        showBrowserFailure();
                    }
                }).start();
            }

        });
        helpMenu.add(userGuideItem);

        // The getting started submenu exists only when AppVersion.calloutsAvailable is set. Its
        // first two items hand off directly to CalloutManager.
        if (AppVersion.calloutsAvailable) {
            JMenu gettingStartedGuideItem = new JMenu("Getting started guide");
            JMenuItem resumeGettingStartedItem = new JMenuItem("Resume from last shown slide");
            resumeGettingStartedItem.addActionListener(event -> CalloutManager.enable());
            gettingStartedGuideItem.add(resumeGettingStartedItem);
            JMenuItem showAllAgainGettingStartedItem = new JMenuItem("Show all slides again");
            showAllAgainGettingStartedItem.addActionListener(event -> CalloutManager.restart());
            gettingStartedGuideItem.add(showAllAgainGettingStartedItem);
            JMenuItem viewCalloutsWebPage = new JMenuItem("Open web page");
            viewCalloutsWebPage.addActionListener(
                    event -> {
                        Utils.newThread(() -> {
                            try {
                                Desktop.getDesktop().browse(URI.create("https://www.quotaris.example/api/v1/redirect/callouts"));
                            } catch (IOException e) {
                                Log.error("Config", "failed to display https://www.quotaris.example/api/v1/redirect/callouts", e);
                                showBrowserFailure();
                            }
                        }).start();
                    }
            );
            gettingStartedGuideItem.add(viewCalloutsWebPage);

            helpMenu.add(gettingStartedGuideItem);
        }

        // Every update handler below captures this one instance, so they all change the same
        // settings object.
        final UpdateSettings updateSettings = SettingsManager.getInstance().getGeneralSettings().getUpdateSettings();
        JMenu updateItem = new JMenu("Update");
        JMenuItem checkForUpdatesItem = new JMenuItem("Check for updates ...");
        checkForUpdatesItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                //Reset ignore updates if we try to check manually
                updateSettings.getIgnoredVersions().clear();
                MainMenuBar.this.checkForUpdates();
            }
        });
        updateItem.add(checkForUpdatesItem);
        // The beta switch and build score radios exist only on Windows. On other systems Update
        // holds just the manual check.
        if (SystemUtils.IS_OS_WINDOWS) {
            final JCheckBoxMenuItem updateFromStableToBetaItem = new JCheckBoxMenuItem("Update from Production to Beta");
            updateFromStableToBetaItem.setState(updateSettings.isUpdateStableToBeta());
            updateFromStableToBetaItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    boolean newBetaValue = updateFromStableToBetaItem.isSelected();
                    updateSettings.setUpdateStableToBeta(newBetaValue);
                    // Turning beta on starts an update check immediately; turning it off only
                    // saves the setting.
                    if (newBetaValue) {
                        checkForUpdates();
                    }
                }
            });
            updateItem.add(updateFromStableToBetaItem);

            // Mapping: Most stable is HIGH, Medium stability is MEDIUM, and Newest builds is LOW.
            // The radio matching the stored score starts selected, and the group keeps it
            // exclusive.
            UpdateSettings.BuildScore buildScore = updateSettings.getBuildScore();
            JRadioButtonMenuItem stable = new JRadioButtonMenuItem("Most stable new builds",
                    buildScore == UpdateSettings.BuildScore.HIGH);
            stable.setToolTipText("High stability and low frequency of updates");
            JRadioButtonMenuItem medium = new JRadioButtonMenuItem("Medium stability new builds",
                    buildScore == UpdateSettings.BuildScore.MEDIUM);
            medium.setToolTipText("Medium and higher stability and medium frequency of updates");
            JRadioButtonMenuItem latest = new JRadioButtonMenuItem("Newest builds",
                    buildScore == UpdateSettings.BuildScore.LOW);
            latest.setToolTipText("Low and higher stability and high frequency of updates");
            ButtonGroup buildScores = new ButtonGroup();
            buildScores.add(latest);
            buildScores.add(medium);
            buildScores.add(stable);

            latest.addActionListener(e -> updateSettings.setBuildScore(UpdateSettings.BuildScore.LOW));
            medium.addActionListener(e -> updateSettings.setBuildScore(UpdateSettings.BuildScore.MEDIUM));
            stable.addActionListener(e -> updateSettings.setBuildScore(UpdateSettings.BuildScore.HIGH));

            updateItem.add(latest);
            updateItem.add(medium);
            updateItem.add(stable);

        }
        helpMenu.add(updateItem);

        JMenuItem viewReleaseNotes = new JMenuItem("Release notes");
        viewReleaseNotes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                host.abortAction();
            }
        });
        helpMenu.add(viewReleaseNotes);

        deactivateItem.setMnemonic(KeyEvent.VK_D);
        deactivateItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.refreshChart();
            }

        });

        helpMenu.add(deactivateItem);

        // Shown only when the licensing settings hold a non-null master key. The dialog is created
        // with a null owner.
        if (SettingsManager.getInstance().getGeneralSettings().getLicensingSettings().getMasterKey() != null) {
            JMenuItem disconnectInstancesItem = new JMenuItem("Disconnect instances");
            disconnectInstancesItem.setMnemonic(KeyEvent.VK_T);
            disconnectInstancesItem.addActionListener((e) -> {
                DisconnectDialog dialog = new DisconnectDialog(null);
                dialog.setVisible(true);
            });
            helpMenu.add(disconnectInstancesItem);
        }
        helpMenu.addSeparator();

        JMenuItem thirdPartyItem = new JMenuItem("Third party libraries");
        thirdPartyItem.setMnemonic(KeyEvent.VK_B);
        thirdPartyItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.showWindow();
            }

        });
        helpMenu.add(thirdPartyItem);

        JMenuItem aboutItem = new JMenuItem("About...");
        aboutItem.setMnemonic(KeyEvent.VK_A);
        aboutItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                host.hideWindow();
            }

        });
        helpMenu.add(aboutItem);

        // Only when diagnostics_heapdump is "1" is aboutItem reassigned to a new heap dump item,
        // which the add after this block puts in Help. Otherwise that add receives About again,
        // and since Swing detaches a component from its parent before adding it, About stays last
        // and appears once.
        if ("1".equals(SettingsStore.getSetting("diagnostics_heapdump"))) {
            helpMenu.addSeparator();

            aboutItem = new JMenuItem("Create heap dump");
            aboutItem.setMnemonic(KeyEvent.VK_U);
            aboutItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionEvent) {
                    // The dump runs on a new thread. The result dialog is posted back with
                    // invokeLater, because Swing components belong to the event dispatch thread.
                    Utils.newThread(() -> {
                        Path dump = HeapDumper.dumpToDefaultFile();
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                                null, "Heap dump saved to file " + dump,
                                "Heap dump created", JOptionPane.INFORMATION_MESSAGE));
                    }).start();
                }

            });
        }
        helpMenu.add(aboutItem);

        this.add(helpMenu);
    }

    /**
     * Installs a listener that empties and rebuilds the whole menu from actions.getItems() on
     * every open. Labels, check states and the list itself follow the host with no explicit update
     * calls. The actions argument is the same host object as the field.
     */
    private void populateConnectionsMenu(JMenu connections, final ChartActions actions) {
        connections.addMenuListener(new MenuListener() {

            public void menuSelected(MenuEvent menuEvent) {
                connections.removeAll();

                JMenuItem configureConnectionsItem = new JMenuItem("Configure");
                configureConnectionsItem.addActionListener(e -> actions.clearItems());

                List<ChartActions.ItemState> itemsStates = actions.getItems();
                // With more than 20 items, Configure goes at the top; otherwise it goes at the
                // bottom. For 25 items: Configure, separator, 25 checkboxes, separator, password
                // items. For 5: checkboxes, separator, password items, a separator only if one was
                // added, then Configure.
                if (itemsStates.size() > 20) {
                    connections.add(configureConnectionsItem);
                    connections.addSeparator();
                }

                for (final ChartActions.ItemState itemState : itemsStates) {

                    // The enabled state comes from isVisible and the check state from isSelected.
                    final JCheckBoxMenuItem item = new JCheckBoxMenuItem(itemState.getLabel(), itemState.isSelected());
                    item.setEnabled(itemState.isVisible());
                    item.setSelected(itemState.isSelected());
                    item.addActionListener(e -> {
                        // Checking any entry past index 0 is undone when Utils.isRestricted
                        // reports connectionsRestricted. Unchecking, or any change to index 0,
                        // goes to refreshState. For example, index 2 checked under restriction
                        // flips back to unchecked without the host being told.
                        if (item.isSelected() && itemState.getIndex() > 0 && Utils.isRestricted(FeatureFlags.connectionsRestricted)) {
                            item.setSelected(false);
                        } else {
                            itemState.refreshState();
                        }
                    });
                    connections.add(item);
                }
                connections.addSeparator();
                // Records whether any password item was added, so the separator before a bottom
                // Configure appears only when it separates something.
                boolean separated = false;
                // Adds one password item, in list order, for each connection whose state reports
                // enabled. Clicking it calls that state's selectItem.
                for (final ChartActions.ItemState itemState : itemsStates) {
                    if (itemState.isEnabled()) {
                        separated = true;
                        JMenuItem changePasswordItem = new JMenuItem("Change trading password for \"" + itemState.getLabel() + "\"");
                        changePasswordItem.addActionListener(e -> itemState.selectItem());
                        connections.add(changePasswordItem);
                    }
                }
                if (itemsStates.size() <= 20) {
                    if (separated) {
                        connections.addSeparator();
                    }
                    connections.add(configureConnectionsItem);
                }
            }

            @Override
            public void menuCanceled(MenuEvent e) {

            }

            @Override
            public void menuDeselected(MenuEvent e) {

            }
        });
    }

    /**
     * Passes false and the controller through to UpdateManager unchanged. Both the manual check
     * and switching beta on end up here.
     */
    private void checkForUpdates() {
        UpdateManager.checkAndNotify(false, controller);
    }

    /**
     * The shared warning for the Help links when Desktop.browse throws an IOException. It is
     * parented on this menu bar.
     */
    protected void showBrowserFailure()
    {
        JOptionPane.showMessageDialog(this,
                "Failed to start web browser.\nDo you have default browser installed and configured?",
                "Failed to start web browser",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Does nothing when the item was never created, which happens when the controller had no
     * callback. It runs on the caller's thread, unlike enableImportOrders.
     */
    public void setAccountInfoEnabled(boolean isLoggedIn) {
        if (accountInfoItem != null) {
            accountInfoItem.setEnabled(isLoggedIn);
        }

    }

    /**
     * Posts the change to the event dispatch thread, so callers on other threads need no extra
     * handoff. The change is visible only after that queued task runs.
     */
    public void enableImportOrders() {
        SwingUtilities.invokeLater(() -> {
            if (importOrdersItem != null) {
                importOrdersItem.setEnabled(true);
            }
        });
    }

    /**
     * Returns at once when strategies are disallowed, since strategiesMenu is null then. Otherwise
     * it builds a submenu titled name, with one item per set element. A click calls
     * controller.setContext with a value taken from that element.
     */
    public void addStrategyMenu(String name, Set<Layer1ApiUserMessageModifyStrategiesMainMenu.a> menuItems) {
        if (!FeatureFlags.ChartOptions.allowStrategies) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            synchronized (strategyMenus) {
                JMenu newStrategyMenu = new JMenu(name);
                for (Layer1ApiUserMessageModifyStrategiesMainMenu.a menuItem : menuItems) {
                    JMenuItem menuItemElement = new JMenuItem(menuItem.a());
                    menuItemElement.addActionListener(e -> controller.setContext(menuItem.b()));
                    newStrategyMenu.add(menuItemElement);
                }

                // A count of 1 means only Configure is present, so this is the first plugin
                // submenu and a separator goes in first. After that the count is 3, and later adds
                // skip this step.
                if (strategiesMenu.getMenuComponentCount() == 1) {
                    strategiesMenu.addSeparator();
                }

                strategiesMenu.add(newStrategyMenu);
                strategyMenus.put(name, newStrategyMenu);
            }

        });
    }

    /**
     * Also returns early when strategies are disallowed, and otherwise defers to the event thread
     * under the same map lock as addStrategyMenu. An unknown name changes nothing.
     */
    public void removeStrategyMenu(String name) {
        if (!FeatureFlags.ChartOptions.allowStrategies) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            synchronized (strategyMenus) {
                JMenu strategyMenu = strategyMenus.get(name);
                if (strategyMenu != null) {
                    strategiesMenu.remove(strategyMenu);
                    // After the removal, a count of 2 means only Configure and the separator
                    // remain, so the separator at index 1 is removed. That restores the
                    // single-item state addStrategyMenu checks for.
                    if (strategiesMenu.getMenuComponentCount() == 2) {
                        strategiesMenu.remove(1);
                    }
                }
            }
        });
    }

    /**
     * Appends a Feedback menu to the right of Help. Each call adds another Feedback menu, so it
     * should be called once after construction.
     */
    public void finishLayout() {
        JMenu feedbackMenu = new JMenu("Feedback");
        JMenuItem reportProblemItem = new JMenuItem("Report a problem");
        reportProblemItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                host.reportProblem();
            }
        });
        feedbackMenu.add(reportProblemItem);

        JMenuItem feedbackItem = new JMenuItem("Provide feedback");
        feedbackItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                host.saveLayout();
            }
        });
        feedbackMenu.add(feedbackItem);
        feedbackMenu.addSeparator();
        // Adding the diagnostics toggle here is the first time it is placed in any menu.
        feedbackMenu.add(diagnosticsLogsItem);
        add(feedbackMenu);
    }
}
