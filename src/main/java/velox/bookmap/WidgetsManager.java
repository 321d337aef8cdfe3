/*
 * Places indicator widgets in three panels that sit on a layered pane over the chart's bottom
 * area, and keeps their order and start values. Indicator messages come in through addIndicator
 * and removeIndicator, which record each message, give it a persisted priority and ask
 * rebuildWidgets to recreate every widget enabled in the config menu. onColumnModelChanged sizes
 * the panels from the table column widths, and relayoutWidgets sorts the widgets by priority,
 * shrinks them until they fit and fills the panels from right to left. UI work is queued on the
 * Swing event thread, and the widgets map and messagePriorities are each locked on themselves when
 * shared.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;
import velox.api.layer1.messages.UpdateCustomIndicatorMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;
import velox.common.MutablePair;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.BookmapBottomPanelSettings.WidgetType;
import velox.config.beans.ChartSettings;

/**
 * Registers itself with the table controller as a layout listener in the constructor, so column
 * changes reach onColumnModelChanged.
 */
public class WidgetsManager implements WidgetModeSetter, ChartsHub.RepaintListener, EdgeDragHandler, ColumnModelListener {
    /**
     * Holds exactly three panels, created once in createWidgetPanels; index 2 is placed at the
     * right and index 0 at the left.
     */
    private List<WidgetsPanel> widgetPanels;
    /**
     * Maps indicator full name to its live widget in insertion order; every access in this class
     * synchronizes on this map because LinkedHashMap is not thread-safe.
     */
    private Map<String, IndicatorWidget> widgets = new LinkedHashMap<>();
    //owner class name to indicator full names
    private Map<String, Set<String>> ownerToIndicators = new HashMap<>();
    /**
     * Guarded by synchronizing on the map itself; updateRangeConsumers looks entries up by each
     * widget's indicator owner class name.
     */
    private Map<String, Layer1WidgetRangeInterface> widgetRangesByOwner = new HashMap<>();
    
    private JButton settingsButton;

    /**
     * Maps full name to the indicator message; createWidget, getWidgetKey and resetStartValues
     * read it, and it is concurrent because addIndicator and removeIndicator may run off the event
     * thread.
     */
    private Map<String, Layer1ApiUserMessageModifyIndicator> indicatorMessages = new ConcurrentHashMap<>();

    private IndicatorsConfigMenu widgetsMenu;
    private final BookmapApi model;
    private final String alias;
    private final double tickSize;
    private final JLayeredPane layeredPane;
    private final ChartsContainer layout;
    private final BookmapGlPanel tableController;
    private final BookMapChart dataManager;
    private final BottomChart priceAxisManager;
    private final BookmapBottomPanelSettings bottomPanelSettings;
    private final ChartSettings chartSettings;
    private final EventSource treeStructureManager;
    private final SettingsNavigator configStore;
    
    
    /**
     * Panels go on this layer and the settings button on the layer above, so the button paints
     * over the panels.
     */
    private final int baseZOrder;
    /**
     * Taken from the bottom panel settings, so saving the chart settings persists it; keys come
     * from getWidgetKey and a larger value sorts a widget earlier in sortByPriority.
     */
    private Map<String, Long> messagePriorities;
    private WidgetType widgetType;
    /**
     * Remembers the last start value per alias and indicator, so a widget recreated by
     * rebuildWidgets starts from that value instead of 0.
     */
    private Map<String, Double> startInfoMap = new ConcurrentHashMap<String, Double>();

    /**
     * Last known size of each panel, used by placePanel to report whether a relayout is needed;
     * the initial (-1, -1) makes the first placement always count as a change.
     */
    private Map<JPanel, Dimension> panelSizes = new HashMap<>();

    private boolean visible;

    /**
     * The four fields below feed applyAxisParams: the two offsets are summed into the PnL widget
     * and the two scales into the position widget; loadWidgetsState fills them from pnl and
     * position events.
     */
    private Double priceOffset = 0d;
    private Double priceScale = 0d;

    private Double volumeOffset = 0d;
    private Double volumeScale = 0d;
    /**
     * Last non-null column model, kept even while hidden so setWidgetsVisible and the listeners
     * registered in the constructor can lay out again later.
     */
    private TableColumnModel columnModel;
    
    /**
     * Notified on the event thread after each rebuildWidgets, once the new widgets exist but
     * before they are laid out.
     */
    public interface Callbacks {
        public void onChange();
    }
    
    private WidgetsManager.Callbacks listener;

    /**
     * Fields are assigned before initUi, which needs the layered pane, base layer and settings;
     * loadWidgetsState runs last, when no widget exists yet, so it only fills startInfoMap and the
     * axis fields.
     */
    public WidgetsManager(BookmapApi model, String alias, JLayeredPane layeredPane, int baseZOrder,
            ChartsContainer layout, BookmapGlPanel tableController, BookMapChart dataManager, 
            BottomChart priceAxisManager, boolean visible, ChartSettings chartSettings, WidgetsManager.Callbacks listener, SettingsNavigator configStore) {
        this.model = model;
        this.alias = alias;
        // Looked up once for the alias and passed to every widget that createWidget builds.
        tickSize = model.getInstrument(alias).getTickSize();
        this.layeredPane = layeredPane;
        this.layout = layout;
        this.tableController = tableController;
        this.dataManager = dataManager;
        this.priceAxisManager = priceAxisManager;
        this.chartSettings = chartSettings;
        bottomPanelSettings = chartSettings.getBookmapBottomPanelSettings();
        this.visible = visible;
        
        // May yield null, in which case loadWidgetsState only logs a warning.
        treeStructureManager = (EventSource) model.getWorkspace();

        messagePriorities = bottomPanelSettings.getMessagesPrioritiesMap();
        
        this.baseZOrder = baseZOrder;
        this.configStore = configStore;

        widgetType=bottomPanelSettings.getWidgetsMode();
        // Both lambdas read the columnModel field when they fire, so they do nothing useful until
        // a column model has arrived through onColumnModelChanged.
        this.layout.addListener(() -> onColumnModelChanged(columnModel));
        this.dataManager.addHeatMapWidthListener((HeatMapWidthListener) () -> onColumnModelChanged(columnModel));
        this.tableController.addLayoutListener(this);
        this.listener = listener;
        initUi();
        loadWidgetsState();
    }

    /**
     * Creates the panels first, then the button, then the menu whose host callbacks route back
     * into this manager.
     */
    private void initUi() {
        createWidgetPanels();
        settingsButton = createSettingsButton();
        layeredPane.add(settingsButton, new Integer(baseZOrder + 1));

        // The host's saveSettings only refreshes the price axis; visibility changes rebuild
        // widgets or refresh data views, and sorting reuses sortByPriority so menu and panels
        // share one order.
        widgetsMenu = new IndicatorsConfigMenu(new IndicatorsConfigMenu.ConfigMenuHost() {
            
            @Override
            public void saveSettings() {
                resetPriceAxis();
            }
            
            @Override
            public void onWidgetVisibilityChanged() {
                rebuildWidgets();
            }
            
            @Override
            public void onGraphVisibilityChanged() {
                refreshDataViews();
            }

            @Override
            public TreeMap<Long, IndicatorRow> sortIndicators(Map<String, IndicatorRow> unsortedMap) {
                return sortByPriority(unsortedMap);
            }
        }, chartSettings, dataManager, this, configStore);
    }

    /**
     * Gives each widget to the range interface registered for its indicator's owner, keyed by the
     * widget's alias and full name; owners with no registration are skipped, and the lock is held
     * only for the lookup.
     */
    private void updateRangeConsumers(Collection<IndicatorWidget> indicatorWidgets) {
        for (IndicatorWidget iw : indicatorWidgets) {
            String ownerName = iw.indicator.ownerClassName;
            String indicatorName = iw.fullName;
            String alias = iw.alias;
            Layer1WidgetRangeInterface rangeInterface;
            synchronized (widgetRangesByOwner) {
                rangeInterface = widgetRangesByOwner.get(ownerName);
            }
            if (rangeInterface != null) {
                rangeInterface.setWidgetConsumer(alias, indicatorName, iw);
            }
        }
    }
    
    /**
     * Each panel gets an edge handler that resizes the two table columns next to where the drag
     * started, with a west-resize cursor and a 3-pixel edge.
     */
    private void createWidgetPanels() {
        widgetPanels = new ArrayList<>();
        for (int i = 0; i < 3; ++i) {
            WidgetsPanel panel = new WidgetsPanel();
            panel.setEdgeHandlers(new MouseHandler() {
                // Per-panel drag state: set by a press on a child component, cleared by a press on
                // the panel itself or by release, so drags that did not start on a component are
                // ignored.
                TableColumn startColumn = null;
                TableColumn endColumn = null;

                @Override
                public void onMousePressed(MouseEvent e) {
                    startColumn = null;
                    endColumn = null;
                }

                @Override
                public void onComponentMousePressed(Component c, MouseEvent ev) {
                    // Converted to layered-pane coordinates before the column search, since the
                    // event arrives relative to the child component.
                    ev = SwingUtilities.convertMouseEvent(c, ev, layeredPane);
                    MutablePair<TableColumn, TableColumn> pair = tableController.findAdjacentColumns(ev);
                    startColumn = pair.first;
                    endColumn = pair.second;
                }

                @Override
                public void onMouseDragged(MouseEvent e) {
                }

                @Override
                public void onMouseReleased(MouseEvent e) {
                    startColumn = null;
                    endColumn = null;
                }

                @Override
                public void onComponentMouseDragged(Component c, MouseEvent ev) {
                    if (startColumn == null || endColumn == null)
                        return;
                    ev = SwingUtilities.convertMouseEvent(c, ev, layeredPane);
                    tableController.resizeColumnPair(ev, startColumn, endColumn);
                }
            }, Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), 3, i > 0, i < 2);
            widgetPanels.add(panel);
            layeredPane.add(panel, new Integer(baseZOrder));
            panelSizes.put(panel, new Dimension(-1, -1));
        }
    }

    /**
     * Builds a 26-pixel transparent button with tinted normal and rollover icons; a click opens
     * the widgets menu beside it.
     */
    private JButton createSettingsButton() {
        JButton btn = new JButton();
        final ColorManager colorManager = ColorManager.getInstance();
        final int size = 26;
        btn.setIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/toolsbar/settings.png",
                colorManager.getColor("bookmap.instrument_tab.default.color"), IconLoader.IconStyle.TINTED, BuildFlags.iconColor));
        btn.setRolloverIcon(IconLoader.loadIcon("resources/icons/newBookmapLAF/toolsbar/settings.png",
                colorManager.getColor("bookmap.instrument_tab.hover.color"), IconLoader.IconStyle.TINTED, BuildFlags.iconColor));
        btn.setBackground(colorManager.getColor("bookmap.TRANSPARENT"));
        btn.setOpaque(false);
        btn.setPreferredSize(new Dimension(size, size));
        btn.addActionListener((e) -> {
            // x equals the button width, so the menu opens at the button's right edge; the
            // negative menu height puts the menu's bottom at the button's top.
            widgetsMenu.show(btn, size, 0 - widgetsMenu.getPreferredSize().height);
        });
        return btn;
    }

    /**
     * Deferred to the event thread; the model is stored even when hidden, but panels are placed
     * only while visible, and widgets are laid out again only if some panel changed size.
     */
    @Override
    public void onColumnModelChanged(TableColumnModel columnModel) {
        SwingUtilities.invokeLater(() -> {
            if (columnModel == null) {
                return;
            }
            this.columnModel = columnModel;
            if (!visible) {
                return;
            }
            boolean changed = false;
            int widgetRemainingWidth = 0;
            int rightX = 0;
            int panelsIndex = 2; // we start with the right side panel
            int emptySpace = layeredPane.getWidth() - 1;
            // loop through columns
            for (int i = columnModel.getColumnCount() - 1; i >= 0; --i) {
                SettingsColumn tc = (SettingsColumn) columnModel.getColumn(i);
                // Every column must be a SettingsColumn whose type names a ColumnType constant;
                // otherwise the cast or valueOf throws.
                ColumnType cs = ColumnType.valueOf(tc.getSettings().getType());
                // accumulate width from the right edge
                rightX += tc.getWidth();
                switch (cs) {
                case TCP:
                    // we have reached TCP column and filled widgetRemainingWidth
                    // set right panel and move to next panel
                    if (placePanel(panelsIndex, emptySpace, widgetRemainingWidth, false)) {
                        changed = true;
                    }
                    --panelsIndex;
                    widgetRemainingWidth = 0;
                    // previous columns starts here
                    emptySpace = layeredPane.getWidth() - rightX - 1;
                    break;
                case HEATMAP:
                    // rectangle spanning from heatmap to left edge of right panel should be blank
                    if (placePanel(panelsIndex, emptySpace, widgetRemainingWidth + tc.getWidth() - dataManager.getHeatmapWidth(), false)) {
                        changed = true;
                    }
                    --panelsIndex;
                    widgetRemainingWidth = 0;
                    // previous columns starts here
                    emptySpace = layeredPane.getWidth() - rightX - 1;
                    // Puts the button 2 pixels right of the drawn heatmap and 2 pixels below the
                    // top of the bottom panel; in the example above x is 1000 - 750 + 550 + 2 =
                    // 802.
                    settingsButton.setBounds(layeredPane.getWidth() - rightX + dataManager.getHeatmapWidth() + 2, layout.getBottomPanelMaxHeight() + 2, 26, 26);
                    break;
                default:
                    widgetRemainingWidth += tc.getWidth();
                    break;
                }
            }
            // Places the leftmost columns; ignoreNegative is true because once all three panels
            // are used, index -1 is expected here and should not be logged.
            if (placePanel(panelsIndex, emptySpace, widgetRemainingWidth, true)) {
                changed = true;
            }
            if (changed) {
                relayoutWidgets();
            }
        });
    }

    // returns true if dimensions of panel changed
    private boolean placePanel(final int panelsIndex, int emptySpace, int remainingWidth, boolean ignoreNegative) {
        if (panelsIndex < 0) {
            if (!ignoreNegative) {
                Log.error("Widgets panel index < 0");
            }
            return false;
        }
        JPanel panel = widgetPanels.get(panelsIndex);
        Dimension dim = panelSizes.get(panel);

        panel.setBounds(emptySpace - remainingWidth + 1, layout.getBottomPanelMaxHeight(),
                remainingWidth, layout.getBottomPanelHeight());
        boolean changed = !panel.getSize().equals(dim);
        // Updates the Dimension stored in panelSizes in place, so the next call compares with this
        // size.
        dim.setSize(panel.getSize());
        return changed;
    }

    private void applyBackground() {
        for (int i = 0; i < 3; ++i) {
            widgetPanels.get(i).setBackgroundColor(ColorManager.getInstance().getColor("background"));
        }
    }

    /**
     * Lays out again only when made visible, because onColumnModelChanged skips placement while
     * hidden; that work is queued, so it runs after the panels below are shown.
     */
    public void setWidgetsVisible(final boolean visible) {
        this.visible = visible;
        if (visible) {
            onColumnModelChanged(columnModel);
        }
        for (int i = 0; i < 3; ++i) {
            widgetPanels.get(i).setVisible(visible);
        }
        this.settingsButton.setVisible(visible);
    }
    
    @Override
    public void repaint() {
        if (visible) {
            applyBackground();
        }
    }

    @Override
    public boolean isFinished() {
        // never die
        return false;
    }

    /**
     * Rebuilds only when the type really changes, since a rebuild throws away and recreates every
     * widget.
     */
    public void setWidgetType(WidgetType type) {
        if (widgetType != type) {
            widgetType = type;
            rebuildWidgets();
        }
    }
    /**
     * On the event thread: hides and drops every current widget, then creates one per enabled menu
     * entry with the current widget type; entries whose message is missing are skipped, and layout
     * is queued again after the listener is told.
     */
    public void rebuildWidgets() {
        SwingUtilities.invokeLater(() -> {
            //remove all widgets
            
            synchronized (widgets) {
                for (Iterator<Entry<String, IndicatorWidget>> i = widgets.entrySet().iterator(); i.hasNext();) {   
                    IndicatorWidget iw = i.next().getValue();
                    iw.setWidgetVisible(false);
                    iw.setVisible(false);
                    i.remove();               
                } 
            }
           //add widgets based on widgetsMenu list

            List<String> indisWithEnabledTicker = widgetsMenu.getEnabledIndicatorNames();
            for (String indi : indisWithEnabledTicker) {
                IndicatorWidget widget = createWidget(indi);
                if (widget != null) {
                    synchronized (widgets) {
                        widgets.put(indi, widget);
                    }
                    widget.setWidgetVisible(true);
                }
            }
            listener.onChange();
            relayoutWidgets();
            
        });
    }

    public void setPriceAxisCalculator(boolean calc, String alias,  Layer1PriceAxisRangeCalculatable priceAxisRangeCalculatable) {
        this.priceAxisManager.setPriceRangeCalculator(calc, alias, priceAxisRangeCalculatable);
    }
    
    /**
     * The alias parameter is the map key; updateRangeConsumers looks entries up by indicator owner
     * class name.
     */
    public void setWidgetRange(boolean setting, String alias, Layer1WidgetRangeInterface widgetRangeInterface) {
        synchronized (widgetRangesByOwner) {
            if (setting) {
                widgetRangesByOwner.put(alias, widgetRangeInterface);
            } else {
                widgetRangesByOwner.remove(alias);
            }
        }
    }
    
    /**
     * Order matters: the message is stored before getWidgetKey reads it, the priority is saved
     * before the data manager and menu see the indicator, and the rebuild comes last so
     * createWidget can find the message. A repeated full name replaces the message and keeps its
     * old priority.
     */
    public void addIndicator(Layer1ApiUserMessageModifyIndicator msg) {
        indicatorMessages.put(msg.fullName, msg);
        String className = msg.ownerClassName;
        if (ownerToIndicators.keySet().contains(className)) {
            ownerToIndicators.get(className).add(msg.fullName);
        } else {
            Set<String> s = new HashSet<String>();
            s.add(msg.fullName);
            ownerToIndicators.put(className, s);
        }
        synchronized (messagePriorities) {
            String key = getWidgetKey(msg.fullName);
            if (!messagePriorities.containsKey(key)) {
                // Widgets that support the widget view are given priorities near Long.MAX_VALUE,
                // which sortByPriority puts first; all others go near Long.MIN_VALUE.
                if (msg.isSupportWidget) {
                    messagePriorities.put(key, allocatePriorityLow(key));
                } else {
                    messagePriorities.put(key, allocatePriorityHigh(key));
                }
            }
        }
        saveSettings();
        this.dataManager.registerIndicator(msg);
        if (msg.graphType == GraphType.BOTTOM) {
            this.priceAxisManager.registerIndicator(msg);
        }
        if (msg.graphType == GraphType.BOTTOM || msg.isSupportWidget) {
            widgetsMenu.addIndicator(msg);
        }
        rebuildWidgets();
    }
    
    // allocates a priority near Long.MIN_VALUE, moving occupied priorities up to make room
    private long allocatePriorityHigh(String key) {
        List<String> entriesToMove = new ArrayList<>();
        long top = Long.MIN_VALUE;
        long priority = Long.MIN_VALUE;
        while (messagePriorities.containsValue(priority)) {
            String otherKey = findKeyByPriority(priority);
            if (top == priority && otherKey.compareToIgnoreCase(key) > 0) {
                ++top;
            } else {
                // already used, schedule to add space in names
                entriesToMove.add(otherKey);
            }
            ++priority;
        }
        // Moves are applied after the scan, so containsValue saw the original values; each moved
        // key takes its neighbour's old slot and the last takes the first free one, so no two keys
        // collide.
        for (String entry : entriesToMove) {
            messagePriorities.put(entry, messagePriorities.get(entry) + 1);
        }
        return top;
    }
    
    // allocates a priority near Long.MAX_VALUE, moving occupied priorities down to make room
    private long allocatePriorityLow(String key) {
        long top = Long.MAX_VALUE;
        List<String> entriesToMove = new ArrayList<>();
        long priority = Long.MAX_VALUE;
        while (messagePriorities.containsValue(priority)) {
            String otherKey = findKeyByPriority(priority);
            if (top == priority && otherKey.compareToIgnoreCase(key) < 0) {
                --top;
            } else {
                // already used, schedule to add space in names
                entriesToMove.add(otherKey);
            }
            --priority;
        }
        for (String entry : entriesToMove) {
            messagePriorities.put(entry, messagePriorities.get(entry) - 1);
        }
        return top;
    }
    
    /**
     * The Long value is unboxed against the primitive, so values are compared by number; returns
     * the first match, or null when no key has this priority.
     */
    private String findKeyByPriority(long priority) {
        return messagePriorities.entrySet().stream()
                .filter((e) -> e.getValue() == priority)
                .map((kv) -> kv.getKey())
                .findFirst().orElse(null);
    }
    
    /**
     * Unregisters from the data manager, price axis and menu and queues a rebuild before throwing
     * for an unknown name. The priority entry is kept, so adding the same key again restores its
     * place.
     */
    public void removeIndicator(Layer1ApiUserMessageModifyIndicator msg) {
        Layer1ApiUserMessageModifyIndicator removed = indicatorMessages.remove(msg.fullName);
        this.dataManager.unregisterIndicator(msg);
        priceAxisManager.unregisterIndicator(msg);
        widgetsMenu.removeIndicator(msg);
        rebuildWidgets();
        if (removed == null) {
            throw new IllegalStateException("Can't remove message " + msg.fullName + " from " + indicatorMessages.keySet());
        }
    }

    public void resetPriceAxis() {
        this.priceAxisManager.refresh();
    }

    public void refreshDataViews() {
        this.priceAxisManager.refreshIndicatorVisibility();
        this.dataManager.updateIndicatorVisibility();
    }

    // widgets set is partitioned between panels
    // widgets may change order or panel
    private void relayoutWidgets() {
        SwingUtilities.invokeLater(() -> {
            synchronized (widgets) {
                TreeMap<Long, IndicatorWidget> sortedWidgets = sortByPriority(widgets);
                for (int i = 0; i < 3; ++i) {
                    widgetPanels.get(i).clearWidgets();
                }
                if (!sortedWidgets.isEmpty()) {  
                    IndicatorWidget template = sortedWidgets.values().iterator().next();
                    // The template's getValueWidth and getValueHeight bound the height, and
                    // getLabelWidth and getLabelHeight bound the edge; every widget gets the same
                    // size.
                    int minHeight = template.getValueWidth();
                    int maxHeight = template.getValueHeight();
                    int minEdge = template.getLabelWidth();
                    int maxEdge = template.getLabelHeight();
                    int heightDelta = maxHeight - minHeight;
                    int edgeDelta = maxEdge - minEdge;
                    int height = maxHeight;
                    int edge = maxEdge;
                    switch (template.getResizeMode()) {
                    case KEEP_HEIGHT:
                        // Height stays at its maximum and the edge shrinks one pixel per step; the
                        // loop stops at minEdge without measuring it, so a crowded layout ends at
                        // minEdge anyway.
                        while (edge > minEdge) {
                            if (measureWidgets(height, edge) >= sortedWidgets.size()) {
                                break;
                            }
                            --edge;
                        }
                        break;
                    case PROPORTIONAL:
                        // Edge is set in proportion to height. Example: height 20..40, edge
                        // 10..30, height 30 gives edge 10 + round(20 * 10 / 20) = 20. The
                        // heightDelta check guards against division by zero.
                        while (height > minHeight) {
                            if (heightDelta != 0) {
                                edge = minEdge + (int) Math.round(edgeDelta * ((double) (height - minHeight)) / heightDelta);
                            }
                            if (measureWidgets(height, edge) >= sortedWidgets.size()) {
                                break;
                            }
                            --height;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown deformation mode " + template.getResizeMode());
                    }
                    int panelIndex = 2;
                    WidgetsPanel panel = widgetPanels.get(panelIndex);
                    for (WidgetsPanel p : widgetPanels) {
                        p.setCentered(template.isResizable());
                    }
                    // panelIndex only decreases, so higher-priority widgets fill panel 2 first; a
                    // widget refused by panel 0 is not shown, and later widgets still try panel 0.
                    for (IndicatorWidget iw : sortedWidgets.values()) {
                        iw.resize(edge, height);
                        while (true) {
                            if (panel.addWidget(iw))
                                break;
                            if (panelIndex < 1)
                                break;
                            --panelIndex;
                            panel = widgetPanels.get(panelIndex);
                        }
                    }
                }
                // Runs for every sorted widget, including ones that did not fit in any panel.
                updateRangeConsumers(sortedWidgets.values());
                }
            revalidatePanels();
                });
    }

    /**
     * Sums what the three panels report from widgetsPerRow for one widget size; relayoutWidgets
     * compares this sum with the widget count.
     */
    private int measureWidgets(int height, int edge) {
        int widgetsCount = 0;
        for (WidgetsPanel panel : widgetPanels) {
            widgetsCount += panel.widgetsPerRow(new Dimension(edge, height));
        }
        return widgetsCount;
    }

    private void revalidatePanels() {
        for (int i = 0; i < 3; ++i) {
            WidgetsPanel panel = widgetPanels.get(i);

            panel.revalidate();
        }
    }
    
    /**
     * Returns null and logs when no message is stored for the key, which rebuildWidgets treats as
     * a skip; throws for a widget type it does not know.
     */
    private IndicatorWidget createWidget(String key) {
        Layer1ApiUserMessageModifyIndicator msg = indicatorMessages.get(key);
        if (msg == null) {
            Log.error("Creating widget " + key + ", can't find creating message");
            return null;
        }
        // The key must match the one written by setStartValue: the same prefix, then alias, then
        // full name.
        Double start = startInfoMap.getOrDefault("widgetsmanager.startinfomap.start.last." + alias + key, 0.0);
        IndicatorWidget.WidgetActionHandler da = new IndicatorWidget.WidgetActionHandler() {
            
            // Right and left moves both go through messagePriorities, so the new order is saved
            // and reused by both the menu and the panels.
            @Override
            public void moveRight(String widgetId) {
                raisePriority(widgetId);
            }
            
            @Override
            public void moveLeft(String widgetId) {
                lowerPriority(widgetId);
            }
            
            @Override
            public void openSettings(String widgetId, String title) {
                configStore.openStudyDialog(widgetId, title);
            }
        };
        switch (widgetType) {
        case VERTICAL_BAR:
            return new VerticalBarWidget(da, this, msg, bottomPanelSettings, alias, tickSize,start);
        case HORIZONTAL_BAR: 
            return new HorizontalBarWidget(da, this, msg, bottomPanelSettings, alias, tickSize, start);
        case CIRCLE: 
            return new CircleWidget(da, this, msg, bottomPanelSettings, alias, tickSize, start);
        case TEXT: 
            return new TextWidget(da, this, msg, bottomPanelSettings, alias, tickSize, start);
        default:
            throw new IllegalStateException("Unknown widget type: " + widgetType);
        }
    }
    
    /**
     * Swaps the widget's priority with the next larger one among enabled indicators, then saves
     * and lays out again; nothing changes if it already has the largest.
     */
    private void lowerPriority(String widgetId) {
        synchronized (messagePriorities) {
            TreeMap<Long, String> sortedWidgets = buildPriorityMap(false);
            swapPriority(sortedWidgets, getWidgetKey(widgetId));
        }
        refreshAll();
    }

    /**
     * Priorities are kept per owner class name plus user name, not per full name, so they survive
     * a change of full name; without a stored message the full name itself is used.
     */
    private String getWidgetKey(String widgetId) {
        Layer1ApiUserMessageModifyIndicator indicatorMessage = indicatorMessages.get(widgetId);
        String key;
        if (indicatorMessage != null) {
            key = indicatorMessage.ownerClassName + " " + indicatorMessage.userName;
        } else {
            Log.warn("Can't find message for " + widgetId);
            key = widgetId;
        }
        return key;
    }
    
    /**
     * Uses a descending map, so the widget swaps with the next smaller priority among enabled
     * indicators.
     */
    private void raisePriority(String widgetId) {
        synchronized (messagePriorities) {
            TreeMap<Long, String> sortedWidgets = buildPriorityMap(true);
            swapPriority(sortedWidgets, getWidgetKey(widgetId));
        }
        refreshAll();
    }

    /**
     * Swaps the values stored in messagePriorities for the given key and the entry after it in map
     * order. Example: ascending {5: a, 7: b, 9: c} with key b gives b 9 and c 7. Does nothing if
     * the key is absent or last.
     */
    private void swapPriority(TreeMap<Long, String> sortedWidgets, String key) {
        boolean found = false;
        for (Entry<Long, String> e : sortedWidgets.entrySet()) {
            if (!found) {
                if (e.getValue().equals(key)) {
                    found = true;
                }
                continue;
            }
            long current = messagePriorities.getOrDefault(key, 0L);
            long next = messagePriorities.getOrDefault(e.getValue(), 0L);
            messagePriorities.put(e.getValue(), current);
            messagePriorities.put(key, next);
            break;
        }
    }

    /**
     * Includes only indicators enabled in the menu; colliding priorities are bumped by
     * resolvePriority so no entry is lost.
     */
    private TreeMap<Long, String> buildPriorityMap(boolean reverse) {
        TreeMap<Long, String> sortedWidgets = null;
        if (reverse) {
            sortedWidgets = new TreeMap<Long, String>(Collections.reverseOrder());
        } else {
            sortedWidgets = new TreeMap<>();
        }
        List<String> indisWithEnabledTicker = widgetsMenu.getEnabledIndicatorNames();
        for (String indiId : indisWithEnabledTicker) {
            String key = getWidgetKey(indiId);
            long priority = resolvePriority(key, sortedWidgets);
            sortedWidgets.put(priority, key);
        }
        return sortedWidgets;
    }

    /**
     * Widgets are only reordered, not recreated, so a relayout is enough after saving.
     */
    private void refreshAll() {
        saveSettings();
        widgetsMenu.refreshIndicators();
        relayoutWidgets();
    }

    private void saveSettings() {
        SettingsManager.getInstance().saveChartSettings(chartSettings);
    }

    
    /**
     * Always stores the value, even when no widget exists yet, so createWidget can start a later
     * widget from it; the widget itself is updated only if present.
     */
    public void setStartValue(String messageFullName, double value) {

        synchronized (widgets) {
            startInfoMap.put("widgetsmanager.startinfomap.start.last." + alias + messageFullName, value);
            IndicatorWidget iw = widgets.get(messageFullName);
            if (iw != null) {
                iw.setValue(value);
            }
        }
    }
    
    /**
     * Not remembered: values for an indicator with no widget are dropped.
     */
    public void setWidgetValues(String messageFullName, double initialValue, double delta) {
        synchronized (widgets) {
            IndicatorWidget iw = widgets.get(messageFullName);
            if (iw != null) {
                iw.setValueRange(initialValue, delta);
            }
        }
    }

    /**
     * The int scale is widened to double so it can be summed with the other scale in
     * applyAxisParams.
     */
    public void setPriceAxisParams(double offset, int scale) {
        priceOffset = offset;
        priceScale = (double) scale;
        applyAxisParams();
    }

    public void setVolumeAxisParams(double offset, int scale) {
        volumeOffset = offset;
        volumeScale = (double) scale;
        applyAxisParams();
    }

    /**
     * NaN parts count as 0. Example: volumeOffset 12.5 and priceOffset NaN give the PnL widget
     * 12.5.
     */
    private void applyAxisParams() {
        setStartValue(PnlIndicator.pnlName, sumNonNaN(volumeOffset, priceOffset));
        setStartValue(PnlIndicator.positionName, sumNonNaN(volumeScale, priceScale));
    }

    private Double sumNonNaN(Double double1, Double double2) {
        if (Double.isNaN(double1)) {
            double1 = 0d;
        }
        if (Double.isNaN(double2)) {
            double2 = 0d;
        }
        return double1 + double2;
    }

    /**
     * Reads two order bundles and one data bundle at the model's current time; any failure prints
     * the trace and returns before applyAxisParams, leaving values unchanged. Null pnl or position
     * become 0, then stored custom indicator updates are replayed into start values.
     */
    public void loadWidgetsState() {
        
        if (this.treeStructureManager != null) {
            
            long currentTime = model.getCurrentTime();

            PnlExecutionsBundle pnlExecutionsBundle = null;
            ExecutionsPnlBundle exPnlBundleNonAgg = null;
            MarketDepthBundle marketDepthBundleNonAgg = null;

            
            try {
                pnlExecutionsBundle = (PnlExecutionsBundle)  treeStructureManager.getData((new DataRequest(alias, true, DataRequest.RequestType.ORDER)), currentTime);
                exPnlBundleNonAgg = (ExecutionsPnlBundle)  treeStructureManager.getData((new DataRequest(alias, false, DataRequest.RequestType.ORDER)), currentTime);
                marketDepthBundleNonAgg = (MarketDepthBundle)  treeStructureManager.getData((new DataRequest(alias, false, DataRequest.RequestType.DATA)), currentTime);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (pnlExecutionsBundle != null && pnlExecutionsBundle.positionPnl != null) {
                PositionPnlEvent pnlEvent = pnlExecutionsBundle.positionPnl;
                priceOffset = pnlEvent.pnl == null ? 0d : pnlEvent.pnl;
                priceScale = pnlEvent.position == null ? 0d : pnlEvent.position.doubleValue();
            }

            if (exPnlBundleNonAgg != null && exPnlBundleNonAgg.positionPnl != null) {
                PositionPnlEvent pnlEvent = exPnlBundleNonAgg.positionPnl;
                volumeOffset = pnlEvent.pnl == null ? 0d : pnlEvent.pnl;
                volumeScale = pnlEvent.position == null ? 0d : pnlEvent.position;
            }

            applyAxisParams();
            //process historical events to obtain starting values for indicators
            if (marketDepthBundleNonAgg != null && marketDepthBundleNonAgg.marketDepth != null && marketDepthBundleNonAgg.marketDepth.pages != null) {
                // Several updates for one indicator overwrite each other, so the last one in this
                // iteration wins.
                for (PageUpdateEvent ev : marketDepthBundleNonAgg.marketDepth.pages.values()) {
                    if (ev.payload instanceof UpdateCustomIndicatorMessage) {
                        UpdateCustomIndicatorMessage valueEvent = (UpdateCustomIndicatorMessage) ev.payload;
                        this.setStartValue(valueEvent.getIndicatorName(), valueEvent.getIndicatorValue());
                    }
                }
            }
        } else {
            Log.warn("Can' update indicators: no tree structure manager found");
        }
        
    }

    /**
     * Holds the widgets lock throughout; setStartValue takes the same lock again, which Java
     * allows. Each widget restarts from its bounds initial value if set and not NaN, else 0.
     */
    public void resetStartValues() {
        synchronized (widgets) {
            priceOffset = 0d;
            priceScale = 0d;

            volumeOffset = 0d;
            volumeScale = 0d;
            applyAxisParams();
            for (String messageFullName : widgets.keySet()) {
                double start = 0d;
                Layer1ApiUserMessageModifyIndicator iDef = indicatorMessages.get(messageFullName);
                if (iDef != null && iDef.boundsInfo != null) {
                    if (!Double.isNaN(iDef.boundsInfo.initialValue)) {
                        start = iDef.boundsInfo.initialValue;
                    }
                }
                this.setStartValue(messageFullName, start);
            }
        }
    }

    @Override
    public void applyDragCursor(MouseHandler handler, Cursor cursor, Edge allowedEdge, int thickness) {
        for (WidgetsPanel panel : widgetPanels) {
            panel.applyDragCursor(handler, cursor, allowedEdge, thickness); 
        }
    }

    /**
     * Saves the mode in the bottom panel settings before rebuilding, then persists the chart
     * settings.
     */
    @Override
    public void setWidgetMode(WidgetType widgetType) {
        bottomPanelSettings.setWidgetsMode(widgetType);
        setWidgetType(widgetType);
        SettingsManager.getInstance().saveChartSettings(this.chartSettings);
    }
    
    /**
     * Copies into a TreeMap so entries are handled in full-name order, which makes collision bumps
     * repeatable; the result is descending, highest priority first. Holds the priorities lock
     * while reading.
     */
    private <T> TreeMap<Long, T> sortByPriority(Map<String, T> unsortedMap) {
        synchronized (messagePriorities){
            TreeMap<Long, T> sortedWidgets = new TreeMap<>(Collections.reverseOrder());
            for (Entry<String, T> e : new TreeMap<>(unsortedMap).entrySet()) {
                String key = getWidgetKey(e.getKey());
                long priority = resolvePriority(key, sortedWidgets);
                sortedWidgets.put(priority, e.getValue());
            }
            return sortedWidgets;
        }
    }
    
    /**
     * A missing key falls back to 0 with a warning; a taken value is raised until free. Example: 3
     * and 4 taken and the key stored at 3 gives 5. messagePriorities itself is not changed.
     */
    private long resolvePriority(String key, Map<Long, ?> sortedWidgets) {
        Long priority = messagePriorities.get(key);
        if (priority == null) {
            Log.warn("Couldn't find priority for " + key + ". Config is corrupted?");
            priority = 0L;
        }
        if (sortedWidgets.containsKey(priority)) {
            Log.warn("Priority for " + key + " " + priority + " not unique. Config is corrupted?");
            while (sortedWidgets.containsKey(priority)) {
                ++priority;
            }
        }
        return priority;
    }

}
