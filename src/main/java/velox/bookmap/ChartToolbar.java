/*
 * Builds the toolbar strip above a chart. On the left are view and study controls, a trade status
 * panel and order buttons; on the right are imbalance readouts and a logo. The constructor first
 * registers host callbacks with the SettingsNavigator and then takes most view buttons from it.
 * Every button starts disabled until setControlsEnabled turns it on. Buttons created here route
 * their action commands to actionPerformed, which forwards each request to the BookMapChart.
 * Global preferences such as crosshair and data tooltip state live in SettingsManager, while
 * per-chart state comes from ChartSettings.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import velox.api.layer1.data.ProviderType;
import velox.bookmap.StrategiesDialog.StrategyEnabledListener;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.gui.laf.newbookmap.enums.Placement;
import velox.bookmap.AppConfig.SkinManager;

/**
 * Serves as the ActionListener for the buttons it creates; the command string given to each button
 * at creation selects the branch taken in actionPerformed.
 */
public class ChartToolbar extends JPanel implements ActionListener {
    /**
     * Square size given to the toolbar's own buttons and returned by every host's getDimension, so
     * the controller's buttons and the ones built here match.
     */
    static final Dimension BUTTON_SIZE = new Dimension(40, 40);
    /**
     * The path is chosen once, when the class loads, from the skin active at that moment;
     * setTcpActive switches between this icon and TCP_DISABLED_ICON.
     */
    public static final String TCP_ENABLED_ICON = SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ?
            "resources/icons/newBookmapLAF/toolsbar/tcpEnabled.png" :
            "resources/icons/toolbar/tcpEnabled.png";
    public static final String TCP_DISABLED_ICON = SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ?
            "resources/icons/newBookmapLAF/toolsbar/tcpDisabled.png" :
            "resources/icons/toolbar/tcpDisabled.png";

    private final ChartSettings chartSettings;
    private final String chartAlias;
    private final SettingsNavigator chartController;
    private TradeStatusPanel tradeStatusPanel;
    private ImbalancePanel imbalanceStudies;
    private BookMapChart chartWindow;
    public FlashButton settingsButton;
    public JToggleButton syncButton;
    public JToggleButton dragModeButton;
    public JButton zoomInButton;
    public JButton zoomOutButton;
    public JToggleButton crosshairButton;
    public JButton captureButton;
    public JButton studiesButton;
    public JButton apiPluginsButton;
    public JToggleButton orderbookButton;
    public JToggleButton volumeButton;
    public JToggleButton tradeButton;
    public JToggleButton alwaysOnTopButton;
    public JToggleButton topToggleButton;
    public JToggleButton cancelButton;
    public JButton closeButton;
    public FlashToggleButton tcpButton;
    public ColormapSelector colormapButton;
    public ChartToolsPanel tradeControlPanel;
    /**
     * Cached copy of the global data tooltip flag, read by isDataTooltipOn and the tooltip host
     * and written only through that host's setSelected.
     */
    private boolean dataTooltipOn;
    /**
     * Extra context menu items keyed by path, so adding a second item under the same path replaces
     * the first; every access synchronizes on the map itself.
     */
    private final Map<String, JMenuItem> toolbarExtraItems;
    private ChartSettingsManager theme;
    /**
     * Holds the separator and the cancel and close order buttons; setRightPanelVisible shows or
     * hides it as a whole.
     */
    private final JPanel tradingButtonsPanel;
    private final JPanel leftPanel;
    private JPanel rightPanel;
    /**
     * Last value passed to setTcpActive, combined with the TCP button's selection to decide
     * whether the order buttons are shown.
     */
    private boolean tcpShown;
    /**
     * The toolbar keeps a strong reference to the listener it hands to the GL panel for as long as
     * the toolbar itself lives.
     */
    private StrategyEnabledListener visibilityListener;

    public ChartToolbar(BookMapChart chart, String alias, ChartSettings chartSettings, SettingsNavigator chartController, boolean showLogo) {
        this.toolbarExtraItems = new HashMap();
        this.theme = ChartSettingsManager.getInstance();
        this.leftPanel = new JPanel();
        this.rightPanel = new JPanel();
        this.tcpShown = false;
        this.imbalanceStudies = new ImbalancePanel(chartController);
        this.dataTooltipOn = SettingsManager.getInstance().getGeneralSettings().getIsDataTooltipOn();
        this.chartWindow = chart;
        this.tradeStatusPanel = new TradeStatusPanel(chartSettings.getTradeStatusPanelSettings());
        // Built before chartSettings and chartController are assigned, which works because
        // addTradingButtons uses neither of them.
        this.tradingButtonsPanel = this.createRightPanel();
        this.chartSettings = chartSettings;
        this.chartAlias = alias;
        this.chartController = chartController;
        // Must run after the fields above are set and before createLeftPanel, since buildToolbar
        // reads buttons from chartController and the TCP state from chartSettings.
        this.registerChartCallbacks();
        // FlowLayout(0) aligns left, giving the order tool row, trade status, then order buttons
        // from left to right.
        this.leftPanel.setLayout(new FlowLayout(0));
        this.leftPanel.add(this.createLeftPanel());
        this.leftPanel.add(this.tradeStatusPanel);
        this.leftPanel.add(this.tradingButtonsPanel);
        this.rightPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // The imbalance readout occupies column 0 only when the feature flag allows it; the logo
        // keeps column 1 either way.
        if (FeatureFlags.ChartOptions.allowImbalance) {
            this.rightPanel.add(this.imbalanceStudies.getComponent(), c);
        }

        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets(0, 5, 0, 5);
        this.rightPanel.add(new LogoLabel(showLogo), c);
        this.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // Fill 2 and anchor 17 are HORIZONTAL and WEST; with weightx 1 the left panel absorbs all
        // spare width, pushing the EAST-anchored right panel to the far edge.
        c.fill = 2;
        c.anchor = 17;
        c.weightx = 1.0D;
        this.add(this.leftPanel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = 13;
        this.add(this.rightPanel, c);
        // These delays go to the shared ToolTipManager, so they affect tooltips across the whole
        // application: 100 ms before showing and 5000 ms before hiding.
        ToolTipManager.sharedInstance().setDismissDelay(5000);
        ToolTipManager.sharedInstance().setInitialDelay(100);
        // The listener holds the toolbar only weakly
        WeakReference<ChartToolbar> thisRef = new WeakReference<>(this);
        // Passes the detached window's visibility to setLimitBlinking; once the toolbar has been
        // garbage collected the call is simply skipped.
        this.visibilityListener = visible -> {
            ChartToolbar that = thisRef.get();
            if (that != null) {
                that.setLimitBlinking(visible);
            }
        };
        chart.getGlPanel().setDetachedWindowListener(this.visibilityListener);
        // A width of Integer.MAX_VALUE lets the toolbar stretch to any container width, while the
        // height stays at 50 px, 10 px more than a button.
        this.setPreferredSize(new Dimension(Integer.MAX_VALUE, 50));
        this.setMinimumSize(new Dimension(Integer.MAX_VALUE, 50));
        // Applies the stored imbalance study states so the readouts match the chart's settings
        // from the first paint.
        this.setOrderbookImbalanceActive(chartSettings.getStudies().getOrderbookImbalance().isActive());
        this.setVolumeImbalanceActive(chartSettings.getStudies().getVolumeImbalance().isActive());
        // Moving or dragging over the toolbar marks this chart's alias as the instrument last
        // under the mouse.
        this.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseMoved(MouseEvent e) {
                InstrumentFocusTracker.markInstrumentMouseMoved(alias);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                InstrumentFocusTracker.markInstrumentMouseMoved(alias);
            }
        });
        // The button fields used here are already set because createLeftPanel ran earlier in this
        // constructor.
        if (CalloutManager.isEnabled()) {
            CalloutManager.showCallout(8, this.studiesButton);
            CalloutManager.showCallout(9, this.syncButton);
            CalloutManager.showCallout(10, this.tradeButton);
            CalloutManager.showCallout(11, this.closeButton);
            CalloutManager.showCallout(14, this.tcpButton);
        }

    }

    /**
     * Gives the controller one host per feature. Each host reports BUTTON_SIZE and reads
     * chartWindow only when called, so it sees whatever the chart holds at that time. initExtra
     * runs last.
     */
    private void registerChartCallbacks() {
        this.chartController.initTimeSlices(new Refreshable() {
            @Override
            public void refresh() {
                ChartToolbar.this.chartWindow.applySettings();
            }

            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }
        });
        this.chartController.initCrosshair(new CrosshairHost() {
            // Listeners are only ever added, never removed, and are notified in the order they
            // were added.
            List<Consumer<Boolean>> crosshairListeners = new ArrayList();

            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }

            @Override
            public void setCrosshairEnabled(boolean enable) {
                // Saves the global setting first, then updates this chart, then notifies listeners
                // with the same value; isCrosshairEnabled reads the global setting, so it reflects
                // a change made from any chart.
                SettingsManager.getInstance().getGeneralSettings().setIsCrosshairOn(enable);
                ChartToolbar.this.chartWindow.setCrosshairEnabled(enable);

                for (Consumer<Boolean> listener : this.crosshairListeners) {
                    listener.accept(enable);
                }
            }

            @Override
            public boolean isCrosshairEnabled() {
                return SettingsManager.getInstance().getGeneralSettings().getIsCrosshairOn();
            }

            @Override
            public void addCrosshairListener(Consumer<Boolean> listener) {
                this.crosshairListeners.add(listener);
            }
        });
        this.chartController.initTooltip(new Selectable() {
            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }

            @Override
            public void setSelected(boolean selected) {
                // Stores the value both globally and in the toolbar's cache; isSelected returns
                // the cache, which starts from the global value read in the constructor.
                SettingsManager.getInstance().getGeneralSettings().setIsDataTooltipOn(selected);
                ChartToolbar.this.dataTooltipOn = selected;
            }

            @Override
            public boolean isSelected() {
                return ChartToolbar.this.dataTooltipOn;
            }
        });
        this.chartController.initInheritSettings(new SettingsStoreProvider() {
            @Override
            public ChartSettingsManager getSettingsStore() {
                // Returns the ChartSettingsManager singleton captured when the toolbar was
                // constructed.
                return ChartToolbar.this.theme;
            }
        });
        this.chartController.initVisibleComponents(new DimensionMarker() {
            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }
        });
        this.chartController.initDrawing(new DrawingToolsHost() {
            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }

            @Override
            public DrawingInputHandler getDrawingTools() {
                return ChartToolbar.this.chartWindow.getDrawingInputHandler();
            }
        });
        this.chartController.initEventsList(new EventsListHost() {
            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }

            @Override
            public IntervalSelector getEventsList() {
                return ChartToolbar.this.chartWindow.getIntervalSelector();
            }
        });
        this.chartController.initZoomByDrag(new RangeSelectionHost() {
            @Override
            public Dimension getDimension() {
                return BUTTON_SIZE;
            }

            @Override
            public RangeSelectionTool getRangeSelection() {
                return ChartToolbar.this.chartWindow.getRangeSelectionTool();
            }
        });
        this.chartController.initExtra();
    }

    /**
     * Every button starts disabled in buildToolbar and is switched here. Four fields are created
     * only under flags and are null-checked: captureButton needs screenshot support outside
     * restricted mode, apiPluginsButton needs plugins not hidden, alwaysOnTopButton needs the
     * events list flag, and topToggleButton needs legacy mode. The rest always exist after
     * construction, including syncButton and tcpButton, even when they were never added to the
     * panel.
     */
    public void setControlsEnabled(boolean enabled) {
        this.dragModeButton.setEnabled(enabled);
        this.zoomInButton.setEnabled(enabled);
        this.zoomOutButton.setEnabled(enabled);
        this.crosshairButton.setEnabled(enabled);
        if (this.captureButton != null) {
            this.captureButton.setEnabled(enabled);
        }

        this.studiesButton.setEnabled(enabled);
        if (this.apiPluginsButton != null) {
            this.apiPluginsButton.setEnabled(enabled);
        }

        this.syncButton.setEnabled(enabled);
        this.tradeButton.setEnabled(enabled);
        if (this.alwaysOnTopButton != null) {
            this.alwaysOnTopButton.setEnabled(enabled);
        }

        this.volumeButton.setEnabled(enabled);
        this.orderbookButton.setEnabled(enabled);
        if (this.topToggleButton != null) {
            this.topToggleButton.setEnabled(enabled);
        }

        this.cancelButton.setEnabled(enabled);
        this.closeButton.setEnabled(enabled);
        this.tcpButton.setEnabled(enabled);
        this.settingsButton.setEnabled(enabled);
    }

    /**
     * Revalidate followed by repaint makes the layout reflow the remaining children after a
     * visibility change.
     */
    public void setTradeStatusVisible(boolean visible) {
        this.tradeStatusPanel.setVisible(visible);
        this.revalidate();
        this.repaint();
    }

    public void setRightPanelVisible(boolean visible) {
        this.tradingButtonsPanel.setVisible(visible);
        this.revalidate();
        this.repaint();
    }

    public void setZoomButtonsVisible(boolean visible) {
        this.zoomInButton.setVisible(visible);
        this.zoomOutButton.setVisible(visible);
        this.revalidate();
        this.repaint();
    }

    /**
     * Forwards the crosshair's price and volume to the imbalance readout.
     */
    public void setCrosshairPosition(double price, double volume) {
        this.imbalanceStudies.setImbalances(price, volume);
    }

    /**
     * The subclass pins the preferred height to 40 px, BUTTON_SIZE's height, whatever the children
     * report; the width still comes from the layout.
     */
    private JPanel createLeftPanel() {
        JPanel panel = new JPanel() {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                d.height = 40;
                return d;
            }
        };
        panel.add(Box.createHorizontalStrut(3));
        this.buildToolbar(panel);
        panel.add(Box.createHorizontalStrut(3));
        // Created after the tool row and kept hidden; actionPerformed still flashes or stops it,
        // and setControlsEnabled still toggles it.
        this.settingsButton = this.createSettingsButton();
        this.settingsButton.setVisible(false);
        panel.add(this.settingsButton);
        return panel;
    }

    private JPanel createRightPanel() {
        // FlowLayout(1, 3, 0) centres the children with a 3 px horizontal gap and no vertical gap.
        JPanel panel = new JPanel(new FlowLayout(1, 3, 0));
        this.addTradingButtons(panel);
        return panel;
    }

    private FlashButton createSettingsButton() {
        FlashButton settingsButton = new FlashButton(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/settings.png" : "resources/icons/cursors/settings_3.png");
        settingsButton.setMargin(new Insets(1, 2, 1, 2));
        settingsButton.setActionCommand("CONFIGURE_TRADE");
        settingsButton.addActionListener(this);
        settingsButton.setFocusPainted(false);
        settingsButton.setToolTipText("Configuration");
        settingsButton.setName("toolsbar_configuration");
        settingsButton.setPreferredSize(BUTTON_SIZE);
        settingsButton.setMinimumSize(BUTTON_SIZE);
        settingsButton.setMaximumSize(BUTTON_SIZE);
        // Registers the button with the placement binder for the toolbar area, as createTcpButton
        // and createToolbarSeparator also do.
        BuildFlags.placementBinder.accept(settingsButton, Placement.TOOLSBAR);
        return settingsButton;
    }

    public void addContextMenu(final WindowContentPanel windowPanel, BookmapApi api) {
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked because Swing reports the popup trigger on
                // press on some platforms and on release on others.
                this.showPopupIfTriggered(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                this.showPopupIfTriggered(e);
            }

            private void showPopupIfTriggered(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    Point point = e.getPoint();
                    Component component = SwingUtilities.getDeepestComponentAt(ChartToolbar.this, point.x, point.y);
                    // Only a point whose deepest component is leftPanel itself opens the menu;
                    // points over one of its children or over the right panel do not.
                    if (component != null && component == ChartToolbar.this.leftPanel) {
                        // A fresh menu is built on every trigger, so extra items added or removed
                        // since the last time are reflected.
                        JPopupMenu popup = new JPopupMenu();
                        PopupMenuModule.populateMenu(popup, ChartToolbar.this.chartController, new PopupMenuModule.MenuOptions());
                        // Holds the same lock as addMenuItem and removeMenuItem while iterating;
                        // HashMap gives the extras no fixed order, and each one is preceded by a
                        // separator.
                        synchronized (ChartToolbar.this.toolbarExtraItems) {
                            for (JMenuItem item : ChartToolbar.this.toolbarExtraItems.values()) {
                                popup.addSeparator();
                                popup.add(item);
                            }
                        }

                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }

            }
        });
    }

    public void setTradeStatusValue(TradeStatusPanel.SummaryColumn colIdx, String val, boolean initial) {
        this.tradeStatusPanel.setColumnValue(colIdx, val, initial);
    }

    public void setTradeStatusBalances(TradeStatusPanel.SummaryColumn colIdx, SortedMap<ProviderType, String> balances, boolean b) {
        this.tradeStatusPanel.setAccountBalanceValues(colIdx, balances, b);
    }

    protected final JSeparator createToolbarSeparator() {
        JSeparator separator = new JSeparator();
        // Orientation 1 is SwingConstants.VERTICAL.
        separator.setOrientation(1);
        BuildFlags.placementBinder.accept(separator, Placement.TOOLSBAR);
        return separator;
    }

    /**
     * Adds a separator, a 2 px strut, then the cancel-orders and close-position buttons; neither
     * button is stored in a field.
     */
    protected final void addTradingButtons(JPanel panel) {
        JSeparator separator = this.createToolbarSeparator();
        panel.add(separator);
        panel.add(Box.createHorizontalStrut(2));
        panel.add(Utils.createButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/cancel_orders.png" : "resources/icons/cursors/1376613758_cancel.png", "CANCEL_ORDERS", "Cancel all open orders", "cancel", BUTTON_SIZE, this));
        JButton splitButton = Utils.createButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/close_positions.png" : "resources/icons/cursors/1376613592_exit.png", "CLOSE_POSITIONS", "Close position", "close", BUTTON_SIZE, this);
        panel.add(splitButton);
        // Sets the separator's height to the close button's preferred width, so the vertical line
        // spans one square button.
        separator.setPreferredSize(new Dimension(1, splitButton.getPreferredSize().width));
    }

    protected final void buildToolbar(JPanel panel) {
        // Axis 0 is BoxLayout.X_AXIS, so the buttons line up horizontally in the order they are
        // added below.
        panel.setLayout(new BoxLayout(panel, 0));
        JFrame frame = this.chartWindow.getFrame();
        this.dragModeButton = Utils.createToggleButton(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/move.png" : "resources/icons/cursors/1376609598_cursor_hand.png", "DRAG_MODE", "Move", "move", "drag_mode", BUTTON_SIZE, this);
        this.dragModeButton.setEnabled(false);
        panel.add(this.dragModeButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        // M clicks the drag button with no press delay, toggling it and firing DRAG_MODE through
        // actionPerformed.
        HotkeyManager.register("TOGGLE DRAG", frame, new KeyBinding(HotkeyManager.keyM, (tl, stroke) -> {
            this.dragModeButton.doClick(0);
        }));
        // Pressing D turns drag mode on unless it is already on, and releasing D clicks once more,
        // toggling it again.
        HotkeyManager.register("ENTER NONE DRAG [BUTTON]", frame, new KeyBinding(HotkeyManager.keyPressedD, (tl, stroke) -> {
            if (!this.dragModeButton.isSelected()) {
                this.dragModeButton.doClick(0);
            }

        }));
        HotkeyManager.register("EXIT NONE DRAG [BUTTON]", frame, new KeyBinding(HotkeyManager.keyReleasedD, (tl, stroke) -> {
            this.dragModeButton.doClick(0);
        }));
        this.zoomInButton = Utils.createButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/zoomin.png" : "resources/icons/cursors/1376611670_zoom_in.png", "ZOOMIN", "Zoom in", "zoom in", BUTTON_SIZE, this);
        this.zoomInButton.setEnabled(false);
        panel.add(this.zoomInButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        this.zoomOutButton = Utils.createButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/zoomout.png" : "resources/icons/cursors/1376611667_zoom_out.png", "ZOOMOUT", "Zoom out", "zoom out", BUTTON_SIZE, this);
        this.zoomOutButton.setEnabled(false);
        panel.add(this.zoomOutButton);
        // The field holds the controller's zoom-by-drag button. The later controller buttons map
        // the same way: tradeButton to drawing, alwaysOnTopButton to events list, volumeButton to
        // tooltip, orderbookButton to crosshair, cancelButton to time slices and closeButton to
        // visible components.
        this.crosshairButton = this.chartController.getZoomByDragButton();
        this.crosshairButton.setEnabled(false);
        panel.add(this.crosshairButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        panel.add(Box.createHorizontalStrut(3));
        panel.add(this.createToolbarSeparator());
        panel.add(Box.createHorizontalStrut(2));
        // The capture button exists only with screenshot support outside restricted mode; Ctrl+S
        // clicks it through ButtonKeyAction.
        if (ScreenshotTaker.isScreenshotSupported() && !BuildFlags.restrictedMode) {
            this.captureButton = Utils.createButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/capture.png" : "resources/icons/cursors/1376612078_camera.png", "CAPTURE", "[Ctrl+S] Creates a screenshot", "capture", BUTTON_SIZE, this);
            this.captureButton.setEnabled(false);
            new ScreenshotMenu().attachMenu(this.captureButton, this.chartWindow);
            HotkeyManager.register("SCREENSHOT", frame, new KeyBinding(HotkeyManager.keyCtrlS, new ButtonKeyAction(this.captureButton)));
            panel.add(this.captureButton);
            panel.add(Box.createRigidArea(new Dimension(3, 0)));
        }

        this.studiesButton = Utils.createButton(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/studies.png" : "resources/icons/studies_icon.png", "STUDIES", "Studies configuration", "Studies configuration", "studies", BUTTON_SIZE, this);
        this.studiesButton.setEnabled(false);
        panel.add(this.studiesButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        if (!FeatureFlags.hideApiPlugins) {
            this.apiPluginsButton = Utils.createButton("resources/icons/newBookmapLAF/toolsbar/strategies.png", "TRADE_STRATEGIES", "Configure api plugins", "Api plugins configuration", "api-addons", BUTTON_SIZE, this);
            this.apiPluginsButton.setEnabled(false);
            panel.add(this.apiPluginsButton);
            panel.add(Box.createRigidArea(new Dimension(3, 0)));
        }

        this.syncButton = Utils.createToggleButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/sync.png" : "resources/icons/icon_59196-s3.png", "SYNC", "Synchronize charts", "sync", BUTTON_SIZE, this);
        // Always created, but added to the panel only outside restricted mode; setSyncState and
        // setControlsEnabled use it either way.
        if (!BuildFlags.restrictedMode) {
            this.syncButton.setEnabled(false);
            panel.add(this.syncButton);
            panel.add(Box.createHorizontalStrut(3));
        }

        final JSeparator separator = this.createToolbarSeparator();
        final Component rigidArea = Box.createHorizontalStrut(3);
        panel.add(separator);
        // The callback shows or hides the separator added just before the panel and the strut
        // added just after it.
        this.tradeControlPanel = new ChartToolsPanel(this.chartWindow, (visible) -> {
            separator.setVisible(visible);
            rigidArea.setVisible(visible);
        }, this.chartController);
        panel.add(this.tradeControlPanel);
        panel.add(rigidArea);
        panel.add(this.createToolbarSeparator());
        panel.add(Box.createHorizontalStrut(2));
        this.tradeButton = this.chartController.getDrawingButton();
        this.tradeButton.setEnabled(false);
        panel.add(this.tradeButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        if (FeatureFlags.eventsList) {
            this.alwaysOnTopButton = this.chartController.getEventsListButton();
            this.alwaysOnTopButton.setEnabled(false);
            panel.add(this.alwaysOnTopButton);
            panel.add(Box.createRigidArea(new Dimension(3, 0)));
        }

        this.volumeButton = this.chartController.getTooltipButton();
        this.volumeButton.setEnabled(false);
        panel.add(this.volumeButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        this.orderbookButton = this.chartController.getCrosshairButton();
        this.orderbookButton.setEnabled(false);
        panel.add(this.orderbookButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        if (VersionInfo.legacy) {
            this.topToggleButton = Utils.createToggleButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode() ? "resources/icons/newBookmapLAF/toolsbar/alwaysontop.png" : "resources/icons/forum-pin-icon.png", "ALWAYS_ON_TOP", "Set chart window always on top", "top", BUTTON_SIZE, this);
            this.topToggleButton.setEnabled(false);
            panel.add(this.topToggleButton);
            panel.add(Box.createRigidArea(new Dimension(3, 0)));
        }

        this.cancelButton = this.chartController.getTimeSlicesButton();
        this.cancelButton.setEnabled(false);
        panel.add(this.cancelButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        this.closeButton = this.chartController.getVisibleComponentsButton();
        this.closeButton.setEnabled(false);
        panel.add(this.closeButton);
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        this.tcpButton = this.createTcpButton();
        // Starts selected when the chart settings record the trade control panel as shown.
        this.tcpButton.setSelected(this.chartSettings.getTradeControlPanelSettings().isTradeControlPanelShown());
        this.tcpButton.setEnabled(false);
        // Created and later enabled in every case, but added only for providers with trading
        // enabled outside restricted mode.
        if (this.chartWindow.getProvider().isTradingEnabled() && !BuildFlags.restrictedMode) {
            panel.add(this.tcpButton);
        }

        panel.add(Box.createRigidArea(new Dimension(3, 0)));
        panel.add(Box.createHorizontalStrut(2));
        panel.add(this.createToolbarSeparator());
        this.colormapButton = this.chartController.getExtra();
        panel.add(this.colormapButton);
        // Initial visibility comes from the general color settings; setColormapVisible changes it
        // later.
        this.colormapButton.setVisible(SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable().isDisplayColormapOnToolbar());
        panel.add(Box.createRigidArea(new Dimension(3, 0)));
    }

    protected FlashToggleButton createTcpButton() {
        // Starts with the disabled icon; setTcpActive replaces both the icon and the background.
        FlashToggleButton tcp = new FlashToggleButton(TCP_DISABLED_ICON, "TCP");
        tcp.setActionCommand("SHOW_TCP");
        tcp.setToolTipText("Show/hide Trade Control Panel");
        tcp.setName("show_tcp_button");
        tcp.addActionListener(this);
        tcp.setPreferredSize(BUTTON_SIZE);
        tcp.setMinimumSize(BUTTON_SIZE);
        tcp.setMaximumSize(BUTTON_SIZE);
        BuildFlags.placementBinder.accept(tcp, Placement.TOOLSBAR);
        return tcp;
    }

    public void resetImbalanceStudies() {
        this.imbalanceStudies.refreshColors();
    }

    public void setOrderbookImbalanceActive(boolean b) {
        this.imbalanceStudies.setBookVisible(b);
    }

    public void setVolumeImbalanceActive(boolean b) {
        this.imbalanceStudies.setVolumeVisible(b);
    }

    public boolean isDataTooltipOn() {
        return this.dataTooltipOn;
    }

    public void redrawChart() {
        this.chartController.showTimeSlices();
    }

    public void setHoveredTime(long time) {
        this.chartController.setTimeSliceLength(time);
    }

    public void setColormapVisible(boolean val) {
        this.colormapButton.setVisible(val);
    }

    /**
     * FREE leaves the button unselected. MASTER selects it with the default background, and
     * FOLLOWER selects it with a gray background. A new JToggleButton supplies the look-and-feel
     * default.
     */
    public void setSyncState(SyncState syncState) {
        this.syncButton.setSelected(syncState != SyncState.FREE);
        if (syncState == SyncState.FOLLOWER) {
            this.syncButton.setBackground(Color.GRAY);
        } else {
            this.syncButton.setBackground((new JToggleButton()).getBackground());
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands that match no branch fall through with no effect.
        String actionCommand = e.getActionCommand();
        if (actionCommand.equals("DRAG_MODE")) {
            // Only the drag button sends DRAG_MODE, so the source is always a JToggleButton.
            JToggleButton bdragModeButton = (JToggleButton) e.getSource();
            this.chartWindow.setFixedMode(bdragModeButton.isSelected(), true);
        } else if (actionCommand.equals("ZOOMIN")) {
            this.chartWindow.zoomIn();
        } else if (actionCommand.equals("ZOOMOUT")) {
            this.chartWindow.zoomOut();
        } else if (actionCommand.equals("SYNC")) {
            this.chartWindow.synchronizeCharts();
        } else if (actionCommand.equals("STUDIES")) {
            this.chartWindow.showMenu();
        } else if (actionCommand.equals("TRADE_STRATEGIES")) {
            this.chartWindow.getGlPanel().showDetachedWindow();
        } else if (actionCommand.equals("ALWAYS_ON_TOP")) {
            this.chartWindow.setAlwaysOnTop(this.topToggleButton.isSelected());
        } else if (actionCommand.equals("CANCEL_ORDERS")) {
            // When the chart reports trading enabled, openInstrument runs; otherwise the settings
            // button flashes until a CONFIGURE_TRADE action stops it.
            if (this.chartWindow.isTradingEnabled(true, true)) {
                this.chartWindow.openInstrument();
            } else {
                this.settingsButton.flash();
            }
        } else if (actionCommand.equals("CLOSE_POSITIONS")) {
            if (this.chartWindow.isTradingEnabled(true, true)) {
                this.chartWindow.closeInstrument();
            } else {
                this.settingsButton.flash();
            }
        } else if (actionCommand.equals("CONFIGURE_TRADE")) {
            this.settingsButton.stopFlash();
            this.chartWindow.showSettingsDialog();
        } else if (actionCommand.equals("SHOW_TCP")) {
            this.chartWindow.setTradingEnabled(this.tcpButton.isSelected());
            this.tcpButton.stopFlash();
            // Example: with tcpShown true, selecting the button hides the order buttons (!true &&
            // true is false) and deselecting shows them again; with tcpShown false they stay
            // hidden either way.
            this.setRightPanelVisible(!this.tcpButton.isSelected() && this.tcpShown);
        }

    }

    public void setTcpActive(boolean val) {
        // The flag is recorded even when there is no button to update.
        this.tcpShown = val;
        if (this.tcpButton != null) {
            try {
                // The icon is loaded at size 20 in the build's icon color.
                this.tcpButton.setIcon(Utils.loadScaledIcon(val ? TCP_ENABLED_ICON : TCP_DISABLED_ICON, BuildFlags.iconColor, 20));
            } catch (IOException ignored) {
                // the previous icon stays
            }

            // Uses the configured blinking color while active, otherwise a fresh JButton's default
            // background.
            this.tcpButton.setBackground(val ? ColorManager.getInstance().getColor("bookmap.blinking.color") : (new JButton()).getBackground());
        }

    }

    /**
     * Highlights the plugins button while the detached window is visible; does nothing when the
     * plugins button was never created.
     */
    public void setLimitBlinking(boolean val) {
        if (this.apiPluginsButton != null) {
            this.apiPluginsButton.setBackground(val ? ColorManager.getInstance().getColor("bookmap.blinking.color") : (new JButton()).getBackground());
        }

    }

    public boolean isTcpShown() {
        return this.tcpShown;
    }

    public void addMenuItem(String path, JMenuItem item) {
        synchronized (this.toolbarExtraItems) {
            this.toolbarExtraItems.put(path, item);
        }
    }

    public void removeMenuItem(String path) {
        synchronized (this.toolbarExtraItems) {
            this.toolbarExtraItems.remove(path);
        }
    }

    public ChartToolsPanel getTradeControlPanel() {
        return this.tradeControlPanel;
    }

    /**
     * Contract for something that reports the current time and symbol and accepts a time range
     * from one value to another, with an immediate flag.
     */
    public interface ChartNavigator {
        long getCurrentTime();

        void setTimeRange(long from, long to, boolean immediate);

        String getSymbol();
    }

    /**
     * Chart synchronization roles; setSyncState shows each role on the sync button.
     */
    public static enum SyncState {
        MASTER,
        FOLLOWER,
        FREE
    }
}
