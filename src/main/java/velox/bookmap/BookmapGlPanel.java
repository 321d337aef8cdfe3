/*
 * Builds and runs the chart panel for one instrument alias: a column table header and body, then a
 * layered pane holding the main chart, bottom chart, widgets and overlay panels, then an info
 * panel, stacked top to bottom. The column model drives the layout. Column events and each layout
 * pass of the pane go through refreshColumns or relayout, which place the trade-control panel, the
 * time-and-sales panels and the tooltip widget by adding up column widths from the left, then
 * write the column order back to the chart settings. Notes are kept in two per-column lists that
 * move with their columns, and a timer reloads them from the provider every five seconds while the
 * panel is displayed. addNotify starts that timer, and removeNotify stops it and unregisters the
 * listeners, hotkeys and dialogs set up in the constructor.
 */
package velox.bookmap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.DetachedColumnSettings;
import velox.config.beans.TimeAndSalePanelSettings;
import velox.config.beans.TradingSettings;
import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

public class BookmapGlPanel extends JPanel implements NotesSessionRegistry.NotesUpdateListener, ParametersListener {
    private final BookMapChart glPainter;
    private final BottomChart chartPanel;
    private final LayeredPanel layeredPane;
    private final ColumnTable columnTable;
    private final ChartsContainer overlayLayer;
    private final WidgetsManager overlayPanel;
    private final BookmapApi provider;
    final String instrumentAlias;
    private final InstrumentTracker instrument;
    private PanelTypes tradeControlPanel;
    private final ChartSettings chartSettings;
    private final HistoricalDataPanel tooltipWidget;
    private final ManagedItemList notesSecondary;
    private final ManagedItemList notesPrimary;
    private ColumnContextMenu mouseHandler;
    private ColumnMouseListener mouseDragHandler;
    private BookMapCanvas widgetHost;
    /**
     * True while tooltipWidget is added to layeredPane; it is compared with layoutDirty so the
     * widget is only added or removed when that state changes.
     */
    private boolean overlayAttached = false;
    /**
     * Set by setNotesLayerEnabled; when true, updateWidgetVisibility places and attaches
     * tooltipWidget, and when false it detaches it.
     */
    private boolean layoutDirty = false;
    /**
     * Guarded by its own monitor in addLayoutListener and notifyLayoutListeners.
     */
    private List<ColumnModelListener> layoutListeners = new ArrayList<>();
    private final ComponentsHeightListener refreshTask;
    private final IndicatorModelManager layerHost;
    private final BookMapRecorder eventBus;
    private final ChartsHub orderBook;
    private final ChartPanel dataHolder;
    private final JFrame frame;
    /**
     * A new timer is created in each addNotify and cancelled in removeNotify.
     */
    private Timer refreshTimer;
    private final StrategiesDialog detachedWindow;
    /**
     * Read from the feature flags once per panel; false when the flag is absent.
     */
    public final boolean timeAndSaleWindow = FeatureFlags.ChartOptions.strategyFields.getOrDefault("TimeAndSaleWindow", false).booleanValue();

    /**
     * One overlay panel per TNS column. Insertion order sets the order in which settings are
     * written back in updateTimeAndSalePanels. All access synchronizes on the map itself.
     */
    private Map<SettingsColumn, TimeAndSalesPanel> tnsPanels = new LinkedHashMap<>();

    /**
     * Drops settings whose type string is not a ColumnType constant, so later ColumnType.valueOf
     * calls on the model cannot fail for them. Bad entries are collected first and removed after
     * the loop, because removing during a for-each would throw ConcurrentModificationException.
     */
    private void removeInvalidColumns(List<ColumnSettings> columns) {
        List<ColumnSettings> remove = new ArrayList<>();
        for (ColumnSettings cs : columns) {
            try {
                ColumnType.valueOf(cs.getType());
            } catch (IllegalArgumentException e) {
                Log.warn("Ignoring column \"" + cs.getType() + "\" from settings");
                remove.add(cs);
            }
        }
        columns.removeAll(remove);
    }

    /**
     * Applies width bounds by type to each model column. It indexes the model and the chart
     * settings list by the same position, so both must be in the same order and the model needs at
     * least as many columns as the list. TCP columns get only bounds from 35 to 250, because
     * updateTradeControlWidth sets their preferred width. A heatmap gets only a minimum of 100.
     * The other types also take their saved width as preferred.
     */
    public void updateColumnWidths() {
        List<ColumnSettings> settingsList = getChartSettings().getColumns();
        for (int x = 0; x < settingsList.size(); x++) {
            ColumnType type = ColumnType.valueOf(((SettingsColumn) columnTable.getColumnModel().getColumn(x)).getSettings().getType());
            switch (type) {
                case TCP:
                    columnTable.getColumnModel().getColumn(x).setMinWidth(35);
                    columnTable.getColumnModel().getColumn(x).setMaxWidth(250);
                    break;
                case HEATMAP:
                    columnTable.getColumnModel().getColumn(x).setMinWidth(100);
                    break;
                case TNS:
                    columnTable.getColumnModel().getColumn(x).setMinWidth(TimeAndSalesPanel.getSmallRowLimit());
                    columnTable.getColumnModel().getColumn(x).setMaxWidth(TimeAndSalesPanel.getLargeRowLimit());
                    columnTable.getColumnModel().getColumn(x).setPreferredWidth(settingsList.get(x).getWidth());
                    break;
                case DOM_LAST_TRADE:
                case DOM_MARKET_DEPTH:
                case DOM_ORDERS:
                case DOM_PRICE_AXIS:
                    columnTable.getColumnModel().getColumn(x).setMinWidth(DomColumn.getMinWidth(settingsList.get(x)));
                    columnTable.getColumnModel().getColumn(x).setMaxWidth(10_000);
                    columnTable.getColumnModel().getColumn(x).setPreferredWidth(settingsList.get(x).getWidth());
                    break;

                default:
                    columnTable.getColumnModel().getColumn(x).setMinWidth(50);
                    columnTable.getColumnModel().getColumn(x).setMaxWidth(10_000);
                    columnTable.getColumnModel().getColumn(x).setPreferredWidth(settingsList.get(x).getWidth());
                    break;
            }
        }
    }

    /**
     * Turns column property changes and column model events into refreshColumns calls; a move also
     * carries both note lists along with the column.
     */
    class ColumnChangeListener implements PropertyChangeListener, TableColumnModelListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            String property = evt.getPropertyName();

            // Only these settings change how a column is painted; any other property name is
            // ignored.
            if (property.equals("COLUMN_TYPE") ||
                    property.equals("COLUMN_SHOW_BID") ||
                    property.equals("COLUMN_SHOW_ASK") ||
                    property.equals("COLUMN_SHOW_VWAP") ||
                    property.equals("COLUMN_PAINT_DATA") ||
                    property.equals("COLUMN_SPLIT") ||
                    property.equals("COLUMN_INVERSE") ||
                    property.equals("COLUMN_ALIGN") ||
                    property.equals("COLUMN_DEPTH_LIMIT")) {
                refreshColumns();
            }
        }

        @Override
        public void columnAdded(TableColumnModelEvent e) {

        }

        @Override
        public void columnRemoved(TableColumnModelEvent e) {
            refreshColumns();
        }

        @Override
        public void columnMoved(TableColumnModelEvent e) {
            // DefaultTableColumnModel fires columnMoved even when a column is dragged within its
            // own slot; nothing is reordered then, so notes and settings are left as they are.
            int columnFrom = e.getFromIndex();
            int columnTo = e.getToIndex();
            if (e.getFromIndex() == e.getToIndex()) {
                return;
            }
            // Notes are stored by column index, so both lists must shift with the column before
            // the settings are saved, or the notes would stay at the old position.
            moveNotes(columnFrom, columnTo);
            // Only the secondary list is written into the custom notes of the settings.
            getChartSettings().getCustomNotes().update(notesSecondary);
            SettingsManager.getInstance().saveChartSettings(getChartSettings());
            refreshColumns();
        }

        private void moveNotes(int columnFrom, int columnTo) {
            moveNotesInColumn(notesPrimary, columnFrom, columnTo);
            moveNotesInColumn(notesSecondary, columnFrom, columnTo);
        }

        private void moveNotesInColumn(ManagedItemList primary, int columnFrom, int columnTo) {
            primary.moveItem(columnFrom, columnTo);
            // Applied to every item in the list, not only to the two items that changed places.
            primary.forEachItem(NoteManager::markAllPending);
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            refreshColumns();
        }

        @Override
        public void columnSelectionChanged(ListSelectionEvent e) {

        }
    }


    /**
     * Wires the chart parts together. Order matters because later parts take earlier ones as
     * arguments, and the column table is only built after its settings list has been cleaned.
     */
    public BookmapGlPanel(BookmapApi provider, final InstrumentTracker instrument, JFrame frame, ChartPanel dataHolder, BookMapRecorder eventBus, IndicatorModelManager layerHost, ChartSettings chartSettings, SettingsNavigator chartCreationListener, IntervalFilter intervalFilter) {
        this.setName("bookmap-gl-panel");
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.setOpaque(true);

        this.provider = provider;
        this.eventBus = eventBus;
        this.layerHost = layerHost;
        this.instrumentAlias = instrument.account;
        this.dataHolder = dataHolder;
        this.frame = frame;
        this.chartSettings = chartSettings;
        this.instrument = instrument;
        this.detachedWindow = chartCreationListener.getProvider().getIndicatorManager();


        ProviderType feedTypeForInstrument = provider.getProviderType(instrumentAlias);
        InfoPanel infoPanel = new InfoPanel(provider.isTradingEnabled(), provider.isReady(),
                VersionInfo.loggingEnabled, provider.getPreferences(), instrumentAlias, feedTypeForInstrument, provider.getPrice(instrumentAlias));


        CrosshairLink crosshairLink = chartCreationListener.getStorage();
        crosshairLink.registerHotkey(this);

        orderBook = new ChartsHub(dataHolder);
        // notesPrimary holds the provider-fed notes that refreshNotes loads for JS and CLN
        // columns. notesSecondary holds the user notes of CN columns, which are saved as custom
        // notes.
        notesPrimary = provider.getChartSettings(instrumentAlias);
        notesSecondary = provider.getDefaultChartSettings(instrumentAlias);

        tooltipWidget = new HistoricalDataPanel(dataHolder.getFrame(), instrumentAlias, new HistoricalRangeCallbacks(this, provider));
        widgetHost = new BookMapCanvas(orderBook, provider);
        glPainter = new BookMapChart(
                widgetHost,
                orderBook,
                provider,
                instrument,
                dataHolder,
                this,
                infoPanel,
                eventBus,
                notesSecondary,
                notesPrimary,
                new ChartInitListener() {
            @Override
            public void refresh() {
                // Reads mouseHandler and mouseDragHandler when called, not when this listener is
                // created. They are assigned further down in this constructor, so a call before
                // then adds nothing, because AWT ignores null listeners.
                glPainter.getPanel().addMouseListener(mouseHandler);
                glPainter.getPanel().addMouseMotionListener(mouseHandler);
                glPainter.getPanel().addMouseListener(mouseDragHandler);
                glPainter.getPanel().addMouseMotionListener(mouseDragHandler);
            }
        },
                chartSettings,
                crosshairLink,
                detachedWindow,
                intervalFilter,
                chartCreationListener);

        // Its doLayout calls back into relayout, so every layout pass of the pane repositions the
        // overlays.
        layeredPane = new LayoutListeningPanel(this);
        overlayLayer = new ChartsContainer();
        chartPanel = new BottomChart(widgetHost, orderBook, provider, instrument, chartSettings, crosshairLink, infoPanel, chartCreationListener);
        overlayPanel = new WidgetsManager(
                provider,
                instrumentAlias,
                layeredPane,
                100,
                overlayLayer,
                this,
                glPainter,
                chartPanel,
                chartSettings.getGlTableAndChartHolderSettings().isPnlAndPositionChartShown(),
                chartSettings,
                new WidgetsManager.Callbacks() {
                    @Override
                    public void onChange() {
                        chartPanel.refreshPanel();
                    }
                },
                chartCreationListener);

        // From here on the widgets manager receives indicator changes, the provider's settings
        // hook and the order book's repaint events.
        layerHost.setListener(overlayPanel);
        provider.setSettings(instrumentAlias, overlayPanel);
        orderBook.addRepaintListener(overlayPanel);

        // This is the live settings list, edited in place: invalid and unusable entries are
        // removed before the table is built from it.
        List<ColumnSettings> columnSettings = getChartSettings().getColumns();
        removeInvalidColumns(columnSettings);
        filterColumns(columnSettings);
        // Each CLN column that survives filtering is handed to the provider before the table
        // exists.
        columnSettings.forEach(column -> {
            if (column.getType().equals(ColumnType.CLN.name())) {
                provider.setColumnSettings(instrumentAlias, column, false);
            }
        });
        columnTable = new ColumnTable(this, glPainter, columnSettings, notesSecondary, notesPrimary, chartSettings);
        // Reads the table's column model, so it must come after the table is created.
        updateColumnWidths();
        // One listener instance serves both the property events and the column model events.
        ColumnChangeListener listener = new ColumnChangeListener();
        columnTable.addPropertyChangeListener(listener);
        columnTable.getColumnModel().addColumnModelListener(listener);

        overlayLayer.initialize(widgetHost, this, glPainter, chartPanel, overlayPanel, chartSettings);

        // Layer 0 is the bottom of the pane; the trade-control, time-and-sales and tooltip panels
        // go in layer 200, so they are drawn above it.
        layeredPane.add(overlayLayer, new Integer(0));

        // The page-axis BoxLayout stacks header, table, layered pane and info panel from top to
        // bottom.
        this.add(columnTable.getTableHeader());
        this.add(columnTable);
        this.add(layeredPane);
        this.add(infoPanel);

        mouseHandler = new ColumnContextMenu(provider, dataHolder.getFrame(), this, chartSettings, glPainter);
        mouseDragHandler = new ColumnMouseListener(this);
        // Clicks on CN columns go to a NoteClickListener.
        mouseDragHandler.addListener(ColumnType.CN, new NoteClickListener());

        // Announces this panel for its alias; removeNotify sends the matching remove.
        this.eventBus.dispatchUpdate(instrumentAlias, this);


        // Any change that overlayLayer reports re-places the overlays. The lambda is kept in a
        // field so removeNotify can unregister the same instance.
        refreshTask = () -> {
            updateAllOverlays();
        };
        overlayLayer.addListener(refreshTask);

        // Hotkey names include this panel's toString, so each panel registers its own bindings and
        // removeNotify can unregister them by the same names. Three keys enlarge the font and two
        // shrink it, by one step per press.
        HotkeyManager.register("Font increase 1" + this, frame, new KeyBinding(HotkeyManager.keyPlus, (s,k) -> {
            changeFontSize(1);
        }));
        HotkeyManager.register("Font increase 2" + this, frame, new KeyBinding(HotkeyManager.keyAdd, (s,k) -> {
            changeFontSize(1);
        }));
        HotkeyManager.register("Font increase 3" + this, frame, new KeyBinding(HotkeyManager.keyEquals, (s,k) -> {
            changeFontSize(1);
        }));
        HotkeyManager.register("Font decrease 1" + this, frame, new KeyBinding(HotkeyManager.keyMinus, (s,k) -> {
            changeFontSize(-1);
        }));
        HotkeyManager.register("Font decrease 2" + this, frame, new KeyBinding(HotkeyManager.keySubtract, (s,k) -> {
            changeFontSize(-1);
        }));
    }

    /**
     * Changes the global font size, which all panels share, and clamps it to 8..23. Example: at 23
     * a further +1 gives 24, which clamps back to 23, so the setting does not change.
     */
    private void changeFontSize(int steps) {
        int fontSize = SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize() + steps;
        fontSize = Utils.clamp(fontSize, 8, 23);
        SettingsManager.getInstance().getGeneralSettings().getFontSettings().setFontSize(fontSize);
    }

    /**
     * Layered pane that the trade panel calls back into: an interaction resets the chart cursor, a
     * scrollbar change resizes the TCP column, and the trading state toggles the toolbar.
     */
    class LayeredPanel extends JLayeredPane implements PanelTypes.TradePanelHost {
        @Override
        public void onInteraction() {
            glPainter.setCursor(Cursor.getDefaultCursor());
        }

        @Override
        public void setScrollbarVisible(boolean shall) {
            updateTradeControlWidth(shall);
        }

        @Override
        public void setTradingActive(boolean active) {
            dataHolder.setToolbarShown(active);
        }
    }

    /**
     * Resizes only the first TCP column in the model and then stops looking.
     */
    private void updateTradeControlWidth(boolean shall) {
        for (int x = 0; x < getColumnCount(); x++) {
            final SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
            if (ColumnType.valueOf(column.getSettings().getType()) != ColumnType.TCP) {
                continue;
            }
            // The saved width is reduced to its size without the scrollbar, and the scrollbar
            // width is added back when shall is true. Example with a scrollbar 15 wide: a saved
            // 200 recorded with the scrollbar gives 185 when shall is false and 200 when it is
            // true.
            int savedWidth = getChartSettings().getTradeControlPanelSettings().getTradeControlPanelWidth();
            boolean widthWithScrollbar = getChartSettings().getTradeControlPanelSettings().isWidthWithScrollbar();
            if (widthWithScrollbar)
                savedWidth -= PanelTypes.getScrollBarWidth();
            int width = savedWidth;
            if (shall) {
                width += PanelTypes.getScrollBarWidth();
            }
            // The preferred width is at least the panel's own width for this scrollbar state. The
            // minimum is that width but never below 35.
            int maxColumnWidth = Math.max(width, 0 + PanelTypes.getPanelWidth(shall));
            int minColumnWidth = 0 + PanelTypes.getPanelWidth(shall);
            if (minColumnWidth < 35) minColumnWidth = 35;
            column.setMinWidth(minColumnWidth);
            column.setPreferredWidth(maxColumnWidth);
            break;
        }
        // Runs even when the model has no TCP column.
        refreshColumns();
    }

    /**
     * Disposes any earlier panel before building a new one in layer 200 above the charts; the
     * trading-mode callback forwards changes to the chart. The caller stores the result in
     * tradeControlPanel.
     */
    private PanelTypes createTradePanel() {
        if (tradeControlPanel != null) {
            tradeControlPanel.dispose();
        }
        PanelTypes panel = new PanelTypes(layeredPane, instrument,
                provider, getChartSettings(), glPainter,
                (mode) -> glPainter.setTradingMode(mode));
        layeredPane.add(panel, new Integer(200));
        return panel;
    }

    /**
     * Called from the layered pane's doLayout. It stretches the overlay layer over the whole pane
     * and shows the trade control only when the settings ask for it and the provider is enabled
     * for this alias. Then it re-places the overlays and notifies the listeners. Width bounds are
     * applied last, so a TCP column added along the way also gets them.
     */
    void relayout() {
        overlayLayer.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
        boolean tradingEnabled = getChartSettings().getTradeControlPanelSettings().isTradeControlPanelShown() && provider.isProviderEnabled(instrumentAlias);
        setTradeControlShown(tradingEnabled);
        updateAllOverlays();
        notifyLayoutListeners(columnTable.getColumnModel());
        updateColumnWidths();
    }

    /**
     * Places the trade panel first, then the time-and-sales panels, then the tooltip widget; each
     * one works out its own x offset from the column widths.
     */
    private void updateAllOverlays() {
        updateTradeControlBounds();
        updateTimeAndSalePanels();
        updateWidgetVisibility();
    }

    /**
     * Compares by reference and returns null, not -1, when the column is no longer in the model,
     * for example after it has been removed.
     */
    private Integer indexOfColumn(SettingsColumn ref) {
        for (int x = 0; x < getColumnCount(); x++) {
            SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
            if (column == ref) {
                return x;
            }
        }
        return null;
    }

    public JFrame getFrame() {
        return frame;
    }

    public ChartSettings getChartSettings() {
        return chartSettings;
    }

    public Function<Double, String> getPriceFormatter() {
        return glPainter::formatPrice;
    }

    public void setPanelMode(IntervalFilter mode) {
        glPainter.setIntervalFilter(mode);
    }

    /**
     * Places the widget at the left edge of the first heatmap column, which is the sum of the
     * widths of the columns before it, or of all columns if there is no heatmap. It is centred
     * vertically in the top panel. Example: a top panel 40 high and a widget 24 high give y = 8; a
     * widget taller than the panel gets a negative y.
     */
    private void updateWidgetVisibility() {
        synchronized (tooltipWidget) {
            if (this.layoutDirty) {
                int offset = 0;
                for (int x = 0; x < getColumnCount(); x++) {
                    SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
                    ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
                    if (columnType == ColumnType.HEATMAP) break;
                    offset += column.getWidth();
                }
                int height = tooltipWidget.getPreferredSize().height;
                int verticalPadding = (overlayLayer.getTopPanelHeight() - height) / 2;
                Rectangle bounds = new Rectangle(offset, verticalPadding,
                        tooltipWidget.getPreferredSize().width, height);
                tooltipWidget.setBounds(bounds);
                // On macOS the chart is also given the widget's new bounds.
                if (SystemUtils.IS_OS_MAC) {
                    glPainter.moveMacOsCanvasA(bounds);
                }
                // layoutDirty is true here, so this holds only while the widget is not yet
                // attached, which keeps it from being added twice.
                if (this.layoutDirty != this.overlayAttached) {
                    layeredPane.add(tooltipWidget, new Integer(200));
                    this.overlayAttached = true;
                }
            } else {
                // layoutDirty is false here, so the widget is detached only if it is currently
                // attached.
                if (this.layoutDirty != this.overlayAttached) {
                    layeredPane.remove(tooltipWidget);
                    this.overlayAttached = false;
                }
            }
        }
    }

    /**
     * Keeps one panel per TNS column. In the first pass the deque starts with all saved settings
     * and drops those already owned by a live panel, leaving a pool of unclaimed settings. In the
     * second pass each TNS column without a panel takes the next pooled settings in saved order,
     * or defaults once the pool is empty, and every panel is laid over its column. Example: saved
     * [A, B], a live panel owning A and a newly added second TNS column leave the pool [B], so the
     * new panel gets B.
     */
    private void updateTimeAndSalePanels() {
        synchronized (this.tnsPanels) {
            int offset = 0;
            Set<TimeAndSalesPanel> used = new HashSet<>();
            Deque<TimeAndSalePanelSettings> newSettings = new LinkedList<>();
            List<TimeAndSalePanelSettings> tnsSettings = getChartSettings().getTimeAndSaleSettingsList();
            newSettings.addAll(tnsSettings);
            for (int x = 0; x < getColumnCount(); x++) {
                SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
                ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
                if (columnType != ColumnType.TNS) continue;
                TimeAndSalesPanel ns = tnsPanels.get(column);
                if (ns != null) {
                    newSettings.remove(ns.getSettings());
                }
            }
            for (int x = 0; x < getColumnCount(); x++) {
                SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
                ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
                TimeAndSalesPanel ns;
                if (columnType != ColumnType.TNS) {
                    offset += column.getWidth();
                    continue;
                }
                ns = tnsPanels.get(column);
                if (ns == null) {
                    TimeAndSalePanelSettings settings = newSettings.isEmpty() ? null : newSettings.pop();
                    if (settings == null) {
                        settings = new TimeAndSalePanelSettings();
                    }
                    ns = new TimeAndSalesPanel(createDetachListener(), this, eventBus, settings, column);
                    tnsPanels.put(column, ns);
                }
                used.add(ns);
                // Adds the panel to layer 200 only if it is not there yet, because this runs on
                // every layout pass.
                if (!Arrays.asList(layeredPane.getComponentsInLayer(200)).contains(ns)) {
                    layeredPane.add(ns, new Integer(200));
                }
                int panelY = 0;
                // Height stops one row short of the heatmap height and never goes below 0.
                ns.setBounds(new Rectangle(offset, panelY, column.getWidth(),
                        Math.max(0, glPainter.getHeatmapHeight() - CanvasChart.getRowHeight())));
                offset += column.getWidth();
            }
            // Rebuilds the saved list from the panels still in use, in the map's insertion order.
            // Panels whose column has left the model are removed from both the map and the pane.
            tnsSettings.clear();
            Iterator<Map.Entry<SettingsColumn, TimeAndSalesPanel>> itr = tnsPanels.entrySet().iterator();
            while (itr.hasNext()) {
                TimeAndSalesPanel ns = itr.next().getValue();
                if (!used.contains(ns)) {
                    itr.remove();
                    layeredPane.remove(ns);
                } else {
                    tnsSettings.add(ns.getSettings());
                }
            }
        }
        // Saves the chart settings on every call, outside the lock.
        SettingsManager.getInstance().saveChartSettings(getChartSettings());
    }

    /**
     * Callbacks for a time-and-sales panel leaving the column table and coming back. Detach drops
     * the panel mapping and the column, and records the column settings with the old index and the
     * detach id. Reattach inserts the column again and clears that record by id.
     */
    public TimeAndSalesPanel.DetachListener createDetachListener() {
        return new TimeAndSalesPanel.DetachListener() {
            @Override
            public void onMouseReleased(MouseEvent e) {
                // Mouse releases on the panel are passed to the column context menu.
                mouseHandler.mouseReleased(e);
            }

            @Override
            public void onDetach(TimeAndSalesPanel ns, SettingsColumn column, long detachId) {
                // Removing the mapping first means the refresh started by the column removal does
                // not find this panel unused and remove it from the layered pane.
                synchronized (tnsPanels) {
                    tnsPanels.remove(column);
                }
                ColumnSettings settings = column.getSettings();
                Integer index = indexOfColumn(column);
                // Nothing is recorded when the column is already gone from the model.
                if (index != null) {
                    removeColumnAt(index);
                    DetachedColumnSettings ds = new DetachedColumnSettings();
                    ds.setColumnSettings(settings);
                    ds.setPrefferedIndex(index);
                    ds.setDetachId(detachId);
                    getChartSettings().getDetachedColumns().add(ds);
                }
            }

            @Override
            public SettingsColumn onReattach(TimeAndSalesPanel ns, TimeAndSalePanelSettings settings, ColumnSettings columnSettings, int index, long detachId) {
                // Inserts the column at the stored index without saving; saveColumnOrder below
                // saves the order once the detached record is cleared.
                SettingsColumn column = columnTable.addColumnAt(columnSettings, index, false);
                boolean removed = getChartSettings().getDetachedColumns().removeIf(e -> {
                    return e.getDetachId() == detachId;
                });
                // A detach id with no matching record is reported as IllegalStateException.
                if (!removed) {
                    throw new IllegalStateException("Failed to remove detached column");
                }
                saveColumnOrder();
                return column;
            }
        };
    }

    /**
     * Lays the trade panel over the first TCP column at full pane height, with x equal to the sum
     * of the widths to its left. It also stores that column's index, width and scrollbar state in
     * the settings, which addTradeControlColumn and updateTradeControlWidth read back. Bounds are
     * only reset, and the panel laid out again, when they differ.
     */
    private void updateTradeControlBounds() {
        if (tradeControlPanel == null) return;
        int offset = 0;
        for (int x = 0; x < getColumnCount(); x++) {
            SettingsColumn column = (SettingsColumn) columnTable.getColumnModel().getColumn(x);
            ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
            if (columnType != ColumnType.TCP) {
                offset += column.getWidth();
                continue;
            }
            int scrollbarOverlap = 0;
            getChartSettings().getTradeControlPanelSettings().setTradeControlPanelColumnIndex(x);
            getChartSettings().getTradeControlPanelSettings().setTradeControlPanelWidth(column.getWidth());
            getChartSettings().getTradeControlPanelSettings().setWidthWithScrollbar(tradeControlPanel.isScrollbarVisible());
            Rectangle rectangle = new Rectangle(offset + scrollbarOverlap, 0,
                    Math.max(0, column.getWidth() - scrollbarOverlap),
                    Math.max(0, layeredPane.getHeight()));
            if (!tradeControlPanel.getBounds().equals(rectangle)) {
                tradeControlPanel.setBounds(rectangle);
                tradeControlPanel.refreshLayout();
                // On macOS the chart is also given the panel's new bounds.
                if (SystemUtils.IS_OS_MAC) {
                    glPainter.moveMacOsCanvasC(rectangle);
                }
            }
            break;
        }
    }

    /**
     * Out-of-range positions fall back to 0, not to the nearest edge. With 5 columns, 7 and -1
     * both give 0, while 5 is kept and appends at the end.
     */
    private int clampColumnIndex(int position) {
        if (position > getColumnCount() || position < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * When visible and alreadyVisible are both true, the panel is rebuilt: TCP columns are
     * removed, the old panel is dropped, a new hidden one is created and its column goes back in
     * at index 0. Otherwise, visible shows the panel and adds a TCP column at the saved index if
     * the model has none. False removes every TCP column and hides the panel but keeps the object.
     * The final visibility is written back to the settings.
     */
    public void setTradeControlVisible(boolean visible, boolean alreadyVisible) {
        if (visible) {
            if (alreadyVisible) {
                removeTradeControlColumns();
                if (tradeControlPanel != null) {
                    tradeControlPanel.setVisible(false);
                    tradeControlPanel = null;
                }
            }
            if (tradeControlPanel == null) {
                tradeControlPanel = createTradePanel();
                // Created hidden so that the branch below runs and adds the column before the
                // panel is shown.
                tradeControlPanel.setVisible(false);
            }
            if (!tradeControlPanel.isVisible()) {
                boolean alreadyContains = false;
                TableColumnModel model = columnTable.getColumnModel();
                for (int x = 0; x < model.getColumnCount(); x++) {
                    SettingsColumn column = (SettingsColumn) model.getColumn(x);
                    ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
                    if (columnType == ColumnType.TCP) {
                        alreadyContains = true;
                        break;
                    }
                }
                if (!alreadyContains) {
                    addTradeControlColumn(alreadyVisible);
                }
                tradeControlPanel.setVisible(true);
                // Places the panel over its column at once instead of waiting for the next layout
                // pass.
                updateTradeControlBounds();
            }
        } else {
            removeTradeControlColumns();
            // There is nothing to hide or record when no panel has been created.
            if (tradeControlPanel == null) return;
            if (tradeControlPanel.isVisible()) {
                tradeControlPanel.setVisible(false);
            }
        }
        if (tradeControlPanel != null) {
            getChartSettings().getTradeControlPanelSettings().setTradeControlPanelShown(tradeControlPanel.isVisible());
            if (SystemUtils.IS_OS_MAC) {
                getGlPainter().setMacOsCanvasVisible(tradeControlPanel.isVisible());
            }
        }
    }

    public void setTradeControlShown(boolean shown) {
        setTradeControlVisible(shown, false);
    }

    public void applyVisibility(boolean isShown) {
        // Deferred to the event dispatch thread; the bottom chart and the widgets switch together.
        SwingUtilities.invokeLater(() -> {
            overlayLayer.setBottomChartShown(isShown);
            overlayPanel.setWidgetsVisible(isShown);
        });
    }

    public void setSecondaryVisible(boolean isShown) {
        // Acts only when the chart has a settings dialog, and passes the state to its bottom-chart
        // control.
        if (glPainter.getSettingsDialog() != null) {
            glPainter.getSettingsDialog().clickBottomChart(isShown);
        }
    }

    /**
     * When isShown is true, as it is when the panel is rebuilt, the column goes to index 0;
     * otherwise it goes to the saved index, clamped. Going through addColumnAt also saves the
     * column order.
     */
    private void addTradeControlColumn(boolean isShown) {
        int position = getChartSettings().getTradeControlPanelSettings().getTradeControlPanelColumnIndex();
        ColumnSettings newColumn = new ColumnSettings();
        newColumn.setType(ColumnType.TCP.name());
        newColumn = newColumn.loadDefaultSettings();
        newColumn.setColumnIconsHelper(getChartSettings().getTradeControlPanelSettings());
        addColumnAt(newColumn, clampColumnIndex(isShown ? 0 : position));
    }

    /**
     * After a removal, x steps back and total is read again, so the column that slides into slot x
     * is checked too. Example: TCP at 1 and 2 of 4 columns; after slot 1 is removed the old slot 2
     * sits at 1 and is removed next, leaving 2 columns.
     */
    private void removeTradeControlColumns() {
        final TableColumnModel model = columnTable.getColumnModel();
        int total = model.getColumnCount();
        for (int x = 0; x < total; x++) {
            SettingsColumn column = (SettingsColumn) model.getColumn(x);
            ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
            if (columnType == ColumnType.TCP) {
                model.removeColumn(column);
                x--;
                total = model.getColumnCount();
                continue;
            }
        }
    }

    /**
     * Edits the list in place through the iterator. JS columns are dropped while the provider is
     * not running, CLN columns while it is not loaded, and TCP columns when the provider is not
     * enabled for this alias. A list left with exactly one column gets a COB column added; an
     * empty list stays empty.
     */
    private List<ColumnSettings> filterColumns(List<ColumnSettings> columnSettings) {
        Iterator<ColumnSettings> iterator = columnSettings.iterator();
        while (iterator.hasNext()) {
            ColumnSettings setting = iterator.next();
            boolean isJs = setting.getType().equals(ColumnType.JS.name());
            boolean isOfflineJsCol = isJs && !provider.isRunning();
            boolean isCloud = setting.getType().equals(ColumnType.CLN.name());
            boolean isLocalCloud = isCloud && !provider.isLoaded();
            boolean isTcpWithoutTradingFeed = setting.getType().equals(ColumnType.TCP.name()) && !provider.isProviderEnabled(instrumentAlias);
            if (isOfflineJsCol || isLocalCloud || isTcpWithoutTradingFeed) {
                iterator.remove();
            }
        }
        if (columnSettings.size() == 1) {
            ColumnSettings cob = new ColumnSettings();
            cob.setType(ColumnType.COB.toString());
            cob.loadDefaultSettings();
            columnSettings.add(cob);
        }
        return columnSettings;
    }

    /**
     * Gives the model to the chart first so painting uses the new layout. The order is saved only
     * while the table is showing, so changes made before it is displayed are not saved here.
     */
    void refreshColumns() {
        glPainter.setColumnModel(columnTable.getColumnModel());
        if (columnTable.isShowing())
            saveColumnOrder();
        updateAllOverlays();
        notifyLayoutListeners(columnTable.getColumnModel());
    }

    /**
     * Re-applies each column's own settings to that column through the table.
     */
    public void applyColumnSettings() {
        TableColumnModel model = columnTable.getColumnModel();
        for (int x = 0; x < model.getColumnCount(); x++) {
            SettingsColumn column = (SettingsColumn) model.getColumn(x);
            ColumnSettings settings = column.getSettings();
            columnTable.configureColumn(column, settings);
        }
    }

    /**
     * Rewrites the settings column list from the model, so afterwards its order and content match
     * the model; removeColumn and updateColumnWidths index into this list.
     */
    public void saveColumnOrder() {
        List<ColumnSettings> columnSettings = getChartSettings().getColumns();
        columnSettings.clear();
        TableColumnModel model = columnTable.getColumnModel();
        for (int x = 0; x < model.getColumnCount(); x++) {
            SettingsColumn column = (SettingsColumn) model.getColumn(x);
            columnSettings.add(column.getSettings());
        }
        SettingsManager.getInstance().saveChartSettings(getChartSettings());
    }


    /**
     * Inserts the column, reloads the provider notes for every column, and opens the cloud-notes
     * editor for a CLN column.
     */
    public SettingsColumn addColumn(ColumnSettings columnSettings, int position, boolean shouldSave) {
        SettingsColumn column = columnTable.addColumnAt(columnSettings, position, shouldSave);
        refreshNotes();
        if (columnSettings.getType().equals(ColumnType.CLN.name())) {
            openCloudNotesEditor(columnSettings);
        }
        return column;
    }

    public void addColumnAt(ColumnSettings columnSettings, int position) {
        addColumn(columnSettings, position, true);
    }

    private void openCloudNotesEditor(ColumnSettings columnSettings) {
        // On confirm, the dialog's callback hands the column settings to the provider again and
        // saves the chart settings.
        new CloudNotesDialog(provider, instrumentAlias,dataHolder.getFrame(), () -> {
            provider.setColumnSettings(instrumentAlias, columnSettings, false);
            SettingsManager.getInstance().saveChartSettings(getChartSettings());
        }, columnSettings.getCloudNotesSettings(), chartSettings).setVisible(true);
    }

    public void removeColumnAt(int position) {
        // Removing a column from the model fires columnRemoved, which calls refreshColumns.
        TableColumn column = columnTable.getColumnModel().getColumn(position);
        columnTable.getColumnModel().removeColumn(column);
    }

    public void removeColumn(ColumnSettings settings) {
        // Looks up the position in the settings list, which must match the model order; a settings
        // object that is not in the list gives -1 as the position.
        removeColumnAt(getChartSettings().getColumns().indexOf(settings));
    }

    public int getColumnCount() {
        return columnTable.getColumnModel().getColumnCount();
    }

    /**
     * Finds the column under the pointer, picks the border it is nearer to, and returns the two
     * columns on either side of that border; a heatmap column always uses its right border.
     * Example: for a column at offset 100 and width 50, x = 140 is 10 from the right edge and
     * gives (column, next), while x = 110 gives (previous, column). With no neighbour on the
     * chosen side, or an x outside every column, the result is a pair of nulls.
     */
    public velox.common.MutablePair<TableColumn, TableColumn> findAdjacentColumns(MouseEvent e) {
        TableColumnModel model = columnTable.getColumnModel();
        int offset = 0;
        for (int x = 0; x < getColumnCount(); x++) {
            SettingsColumn column = (SettingsColumn) model.getColumn(x);
            ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
            if (e.getX() >= offset && e.getX() < offset + column.getWidth()) {
                if (columnType == ColumnType.HEATMAP ||
                        Math.abs(offset - e.getX()) > Math.abs(offset + column.getWidth() - e.getX())) {
                    if (x < getColumnCount() - 1) return new velox.common.MutablePair<>(column, model.getColumn(x + 1));
                } else {
                    if (x > 0) return new velox.common.MutablePair<>(model.getColumn(x - 1), column);
                }
                return new velox.common.MutablePair<>(null, null);
            }
            offset += column.getWidth();
        }
        return new velox.common.MutablePair<>(null, null);
    }

    /**
     * Moves the border between two adjacent columns to the pointer's x, but only if column1 is
     * directly followed by column2 and x lies within the two. For a heatmap the border is measured
     * from the chart's heatmap width, not the column width. Example: a border at 300 and x = 320
     * give delta = -20, so column1 grows by 20 and column2 shrinks by 20. The whole change is
     * skipped if either width would leave its min..max range.
     */
    public void resizeColumnPair(MouseEvent e, TableColumn column1, TableColumn column2) {
        TableColumnModel model = columnTable.getColumnModel();
        int offset = 0;
        for (int x = 0; x < getColumnCount() - 1; x++) {
            SettingsColumn column = (SettingsColumn) model.getColumn(x);
            if (column == column1 && model.getColumn(x + 1) == column2) {
                if (e.getX() < offset || e.getX() >= offset + column1.getWidth() + column2.getWidth()) {
                    return;
                }
                ColumnType columnType = ColumnType.valueOf(column.getSettings().getType());
                int previousBorderX = columnType == ColumnType.HEATMAP ?
                        offset + glPainter.getHeatmapWidth() :
                        offset + column1.getWidth();
                int delta = previousBorderX - e.getX();
                if (isWidthValid(column1.getWidth() - delta, column1) &&
                        isWidthValid(column2.getWidth() + delta, column2)) {
                    column1.setPreferredWidth(column1.getWidth() - delta);
                    column2.setPreferredWidth(column2.getWidth() + delta);
                }
                return;
            }
            offset += column.getWidth();
        }
    }

    public boolean isChartInteractive() {
        return glPainter.isEnabled();
    }

    private boolean isWidthValid(int width, TableColumn column) {
        return width >= column.getMinWidth() && width <= column.getMaxWidth();
    }

    public BookMapChart getGlPainter() {
        return glPainter;
    }

    public SettingsColumn getColumnAt(Point point) {
        // The y limit is the heatmap's height, not the table's; any point below it has no column.
        int heatMapHeight = getGlPainter().getHeatmapHeight();
        if (point.y > heatMapHeight) {
            return null;
        }
        return getColumnAtIndex(getColumnIndexAt(point));
    }

    public int getColumnIndexAt(Point point) {
        return columnTable.columnAtPoint(point);
    }


    public SettingsColumn getColumnAtIndex(int index) {
        if (index < 0 || index >= columnTable.getColumnModel().getColumnCount()) {
            return null;
        }
        return (SettingsColumn) columnTable.getColumnModel().getColumn(index);
    }

    public int getPriceAt(Point point) {
        // Delegates to the chart's row lookup for the point.
        return glPainter.getRowAt(point);
    }

    public String getAlias() {
        return instrumentAlias;
    }

    public void addLayoutListener(ColumnModelListener listener) {
        synchronized (layoutListeners) {
            layoutListeners.add(listener);
        }
    }

    public void notifyLayoutListeners(TableColumnModel columnModel) {
        synchronized (layoutListeners) {
            // Listeners are called while the lock is held.
            for (ColumnModelListener l : layoutListeners) {
                l.onColumnModelChanged(columnModel);
            }
        }
    }

    public void setNotes(List<Note> notes, boolean showIfEnabled, int column) {
        columnTable.setNotes(notes, showIfEnabled, column);
    }

    public List<Note> getNotes(int column) {
        return columnTable.getNotes(column);
    }

    public void removeNotes(int column) {
        columnTable.resetNotes(column);
    }

    public int countNotes(int column) {
        return columnTable.getNoteCountAt(column);
    }

    public boolean isTradingAllowed() {
        return provider.isRunning();
    }

    public boolean isChartNotesAllowed() {
        return provider.isLoaded();
    }

    @Override
    public void onNotesUpdated() {
        refreshNotes();
    }

    /**
     * For each JS or CLN type given, while the primary notes are open, every column of that type
     * gets its highlight colour; other types are ignored.
     */
    @Override
    public void onParameters(ColumnType... types) {
        // it is a static notes, activate highlighting
        for (ColumnType type : types) {
            if ((ColumnType.JS == type || ColumnType.CLN == type) && !notesPrimary.isClosed()) {
                for (int i = 0; i < columnTable.getColumnCount(); i++) {
                    SettingsColumn col = (SettingsColumn) columnTable.getColumnModel().getColumn(i);
                    ColumnType coltype = ColumnType.valueOf(col.getSettings().getType());
                    if (type == coltype) {
                        ((NotesColumn) col.getPaintData()).applyHighlightColor();
                    }
                }
            }
        }
    }

    public void saveSettings(ColumnSettings columnSettings, boolean b) {
        provider.setColumnSettings(instrumentAlias, columnSettings, b);
    }

    /**
     * Reloads the provider-fed notes into the primary list for each column index. A JS or CLN
     * column gets its notes when the feed reports OK, or otherwise a single centred status note.
     * Every other column has its primary notes cleared. Does nothing once the primary list is
     * closed.
     */
    public void refreshNotes() {
        if (notesPrimary.isClosed()) {
            return;
        }

        for (int i = 0; i < columnTable.getColumnCount(); i++) {
            SettingsColumn col = (SettingsColumn) columnTable.getColumnModel().getColumn(i);
            ColumnType coltype = ColumnType.valueOf(col.getSettings().getType());
            ColumnSettings settings = col.getSettings();
            // Both feed statuses are fetched for every column, whatever its type, but only JS and
            // CLN columns use them.
            FeedStatus jsFeedStatus = provider.getIndicator(instrumentAlias,
                    "https://notes.example/api/v1/jsnotes/download.php?type=%s&lkey=%s&time=%d&signature=%s");
            FeedStatus cloudFeedStatus = provider.createIndicator(instrumentAlias, settings.getCloudNotesSettings().getActiveDownloadUrl());
            if (coltype == ColumnType.JS || coltype == ColumnType.CLN) {
                // Primary notes are indexed by column position, so the list needs an entry for
                // each model column.
                NoteManager notes = notesPrimary.get(i);
                notes.clearAll();
                FeedStatus type = coltype == ColumnType.JS ? jsFeedStatus : cloudFeedStatus;
                List<Note> note = coltype == ColumnType.JS ? provider.getJsNotes(instrumentAlias, col.getSettings().getJsColumnSettings()) :
                        provider.getCloudNotes(instrumentAlias, col.getSettings().getCloudNotesSettings().getActiveDownloadUrl(), col.getSettings().getCloudNotesSettings());
                // status placeholder shown in the column until the notes are available
                Note statusNote = new Note();
                statusNote.alignment = Alignment.center;
                statusNote.price = Integer.MAX_VALUE - 1;
                switch (type) {

                    case NOT_LOADED:
                        statusNote.note = "Loading...";
                        notes.putNote(statusNote, false);
                        break;
                    case OUTDATED:
                        statusNote.note = "Outdated: notes are available, but they are for a different date. " +
                                "Something is wrong.";
                        notes.putNote(statusNote, false);
                        break;
                    case UNAVAILABLE_FOR_INSTRUMENT:
                        statusNote.note = "Unavailable for this instrument";
                        notes.putNote(statusNote, false);
                        break;
                    case OK:
                        notes.putNotes(note);
                        break;
                    // A status not handled above ends the refresh with a RuntimeException.
                    default:
                        throw new RuntimeException("Unknown enum value: " + type);
                }
            } else {
                notesPrimary.get(i).clearAll();
            }
        }
    }

    /**
     * Keeps notes consistent when a column changes type. Going from JS or CLN to CN replaces the
     * user notes with the notes shown so far, but only if the source is notifying. Leaving CN
     * reports all user notes as removed, and entering CN reports them as added. A CLN target opens
     * the cloud-notes editor. Only a real type change resets the title to the type's default, and
     * a change to DOM_ORDERS turns on ask orders, limits and stops.
     */
    public void onColumnTypeChanged(ColumnType oldType, ColumnType type, int columnPosition) {
        if (ColumnType.CN.equals(type) && (ColumnType.JS.equals(oldType) || ColumnType.CLN.equals(oldType))) {
            NoteManager from = notesPrimary.get(columnPosition);
            NoteManager to = notesSecondary.get(columnPosition);
            to.clearAll();
            if (from.isNotifying()) {
                from.getAllNotes().forEach(note -> to.putNote(note, true));
            }
        } else if (ColumnType.CN.equals(oldType)) {
            notesSecondary.get(columnPosition).notifyAllRemoved();
        }
        if (ColumnType.CN.equals(type)) {
            notesSecondary.get(columnPosition).notifyAllAdded();
        }
        if (ColumnType.CLN == type) {
            openCloudNotesEditor(((SettingsColumn) columnTable.getColumnModel().getColumn(columnPosition)).getSettings());
        }
        if (oldType == type) {
            return;
        }
        ColumnSettings columnSettings = ((SettingsColumn) columnTable.getColumnModel().getColumn(columnPosition)).getSettings();
        columnSettings.setTitle(type.getDefaultTitle());
        if (type == ColumnType.DOM_ORDERS) {
            columnSettings.getDomSettings().getDomSubcolumnSettings().setShowAskOrders(true);
            columnSettings.getDomSettings().getDomSubcolumnSettings().setShowLimits(true);
            columnSettings.getDomSettings().getDomSubcolumnSettings().setShowStops(true);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Each time the panel joins a displayed hierarchy, a timer starts refreshing the notes at
        // once and then every 5000 ms. The work is posted with invokeLater, so refreshNotes runs
        // on the event dispatch thread.
        refreshTimer = Utils.createTimer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> {
                    refreshNotes();
                });
            }
        }, 0, 5000);
    }

    @Override
    public void removeNotify() {
        // Reverses the constructor and addNotify. It stops the timer, detaches the widgets manager
        // from repaints, removes the provider for this alias and lets each time-and-sales panel
        // notify its owner. It then unregisters the listeners and hotkeys and closes the dialogs.
        super.removeNotify();
        refreshTimer.cancel();
        orderBook.removeRepaintListener(overlayPanel);
        orderBook.refreshCharts();
        mouseHandler.onClose();
        if (tradeControlPanel != null) tradeControlPanel.dispose();
        provider.removeProvider(instrumentAlias);
        synchronized (tnsPanels) {
            tnsPanels.values().forEach(p -> p.notifyOwner());
        }
        eventBus.dispatchRemove(instrumentAlias, this);
        layerHost.setListener(null);
        overlayLayer.removeListener(refreshTask);
        HotkeyManager.unregister("Font increase 1" + this, frame);
        HotkeyManager.unregister("Font increase 2" + this, frame);
        HotkeyManager.unregister("Font increase 3" + this, frame);
        HotkeyManager.unregister("Font decrease 1" + this, frame);
        HotkeyManager.unregister("Font decrease 2" + this, frame);
        tooltipWidget.closeDialog();
        detachedWindow.setVisible(false);
    }


    public void setNotesLayerEnabled(boolean isVisible) {
        // Nothing happens when VersionInfo.enabled is false. Otherwise the tooltip widget is shown
        // only when both AppVersion.allowSync and isVisible are true, and the overlays are updated
        // later on the event dispatch thread.
        if (!VersionInfo.enabled) {
            return;
        }
        this.layoutDirty = AppVersion.allowSync && isVisible;
        SwingUtilities.invokeLater(() -> {
            updateAllOverlays();
        });
    }

    public void pauseTradeControl() {
        if (tradeControlPanel != null) {
            tradeControlPanel.flashTradingModeColor();
        }
    }

    public void resumeTradeControl() {
        if (tradeControlPanel != null) {
            tradeControlPanel.flashSizeColor();
        }
    }

    public void disposeTradeControl() {
        if (tradeControlPanel != null) {
            tradeControlPanel.disableTrading();
        }
    }

    public void setMaximized(boolean maximized) {
        glPainter.setDragMode(maximized);
    }

    public void stopChartUpdates() {
        if (chartPanel != null) {
            chartPanel.pause();
        }
    }

    public void startChartUpdates() {
        if (chartPanel != null) {
            chartPanel.resume();
        }
    }

    public void startGlPainter() {
        if (glPainter != null) {
            glPainter.resume();
        }
    }

    public void stopGlPainter() {
        if (glPainter != null) {
            glPainter.updateStatusMessages();
        }
    }

    public boolean isTradeControlOpen() {
        // Open means a panel object exists, which may still be hidden; see isTradeControlVisible.
        return tradeControlPanel != null;
    }

    public TradingSettings.TradingMode getTradingMode() {
        // Reports OFF when no panel exists or when the panel does not allow cross trading.
        if (!isTradeControlOpen() || !tradeControlPanel.checkCrossTradingAllowed()) {
            return TradingSettings.TradingMode.OFF;
        }
        return tradeControlPanel.getTradingMode();
    }

    public boolean isTradeControlVisible() {
        if (!isTradeControlOpen() || !tradeControlPanel.isVisible()) {
            return false;
        }
        return true;
    }

    public String getTradeControlAccount() {
        // This getter and those below return a fixed default ("", 0, false or null) when no panel
        // exists, and otherwise read the panel directly.
        return isTradeControlOpen() ? tradeControlPanel.getRoundMode() : "";
    }

    public int getTradeControlQuantity() {
        return isTradeControlOpen() ? tradeControlPanel.getOrderSize() : 0;
    }

    public OrderDuration getTradeControlDuration() {
        return isTradeControlOpen() ? tradeControlPanel.getLimitDuration() : null;
    }

    public OrderDuration getTradeControlExpiry() {
        return isTradeControlOpen() ? tradeControlPanel.getStopDuration() : null;
    }

    public OrderType getTradeControlOrderType() {
        return isTradeControlOpen() ? tradeControlPanel.getStopType() : null;
    }

    public int getTradeControlLimitPrice() {
        return isTradeControlOpen() ? tradeControlPanel.getStopOffset() : 0;
    }

    public boolean isTradeControlAutoSend() {
        return isTradeControlOpen() ? tradeControlPanel.isBracketsEnabled() : false;
    }

    public int getTradeControlTicks() {
        return isTradeControlOpen() ? tradeControlPanel.getTakeProfit() : 0;
    }

    public int getTradeControlOffset() {
        return isTradeControlOpen() ? tradeControlPanel.getStopLoss() : 0;
    }

    public int getTradeControlSize() {
        return isTradeControlOpen() ? tradeControlPanel.getTrailing() : 0;
    }

    public boolean isTradeControlReduceOnly() {
        return isTradeControlOpen() ? tradeControlPanel.isOcoSelected() : false;
    }

    public boolean isTradeControlConfirm() {
        return isTradeControlOpen() ? tradeControlPanel.isOsoSelected() : false;
    }

    public void setInstrument(InstrumentTracker instrument) {
        // Ignored when no trade panel exists.
        if (isTradeControlOpen()) {
            tradeControlPanel.selectTargetInstrument(instrument);
        }
    }

    public ColumnTable getColumnTable() {
        return columnTable;
    }

    public void setDetachedWindowListener(StrategiesDialog.StrategyEnabledListener listener) {
        detachedWindow.setAliasWithListener(instrumentAlias, listener);
    }

    public void resetView() {
        glPainter.refresh();
    }

    public void showDetachedWindow() {
        // Centres the strategies window on the frame, binds it to this alias and shows it on the
        // event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            detachedWindow.setLocationRelativeTo(frame);
            detachedWindow.setAlias(instrumentAlias);
            detachedWindow.toFront();
            detachedWindow.setVisible(true);
        });
    }

    public void addPriceAxisCalculator(boolean isUpper, String provider, Layer1PriceAxisRangeCalculatable calculatable) {
        overlayPanel.setPriceAxisCalculator(isUpper, provider, calculatable);
    }
    public void addWidgetRange(boolean isAdd, String provider, Layer1WidgetRangeInterface range) {
        overlayPanel.setWidgetRange(isAdd, provider, range);
    }

    /**
     * Only indicators with a graph type or widget support are passed on, both when added and when
     * removed.
     */
    public void addIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        if (isPassedOn(indicator)) {
            overlayPanel.addIndicator(indicator);
        }
    }

    public void removeIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        if (isPassedOn(indicator)) {
            overlayPanel.removeIndicator(indicator);
        }
    }

    private static boolean isPassedOn(Layer1ApiUserMessageModifyIndicator indicator) {
        return indicator.graphType != Layer1ApiUserMessageModifyIndicator.GraphType.NONE || indicator.isSupportWidget;
    }

    public TimeAndSalesPanel getTimeAndSalePanel(SettingsColumn column) {
        // Returns null for a column without a panel, such as a column that is not TNS or one added
        // since the last overlay update.
        synchronized (tnsPanels) {
            return tnsPanels.get(column);
        }
    }

    public void refreshHeader() {
        columnTable.repaintHeader();
    }

    public List<SettingsColumn> getColumns() {
        // Copies the model's columns into a new list in display order, so changing the list does
        // not change the model.
        List<SettingsColumn> columns = new ArrayList<>();
        Enumeration<TableColumn> enumeration = columnTable.getColumnModel().getColumns();
        while (enumeration.hasMoreElements()) {
            columns.add((SettingsColumn) enumeration.nextElement());
        }
        return columns;
    }

    public ColumnContextMenu getMouseHandlerInstance() {
        return mouseHandler;
    }
}
