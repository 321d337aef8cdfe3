/*
 * Shows a live time-and-sales table for one instrument and can detach it into its own window or
 * export it as CSV. Trades arrive through onData on the feed's thread. mergeTrade folds each trade
 * into the `trades` deque while holding that deque's lock and returns a small update event.
 * enqueue puts the event in `pendingEvents` and drainPendingEvents applies it to the table model
 * on the Swing event thread. The newest displayed trade is always row 0. onActivate re-merges the
 * feed's whole recent history and posts a full rebuild, and every filter or time-zone change goes
 * through it. Detaching and reattaching hand the column between this panel and its owner through
 * DetachListener, keyed by `detachId`.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;
import velox.config.beans.DetachedColumnSettings;
import velox.config.beans.TimeAndSalePanelSettings;
import velox.gui.laf.newbookmap.enums.Placement;

public class TimeAndSalesPanel extends JPanel implements ActivationListener {
    
    /**
     * Queued by onActivate. It tells drainPendingEvents to throw away all rows and rebuild the
     * table from `trades`. The private constructor still lets the enclosing class create
     * instances.
     */
    static class RepaintMarker
    {
        private RepaintMarker() { }
    }

    /**
     * Replaces the top row, which holds the newest displayed trade. The drain removes row 0 and
     * then inserts `trade` at the top. A null `trade` means the row simply disappears.
     */
    static class TradeRowEvent
    {
        public final TradeEvent trade;

        public TradeRowEvent(TradeEvent trade)
        {
            this.trade = trade;
        }
    }

    /**
     * Inserts `trade` as a new top row when it is non-null. When `evicted` is set it first drops
     * the bottom row, so the table shrinks along with the capped deque.
     */
    static class TradeRemoveEvent
    {
        public final boolean evicted;
        public final TradeEvent trade;

        public TradeRemoveEvent(boolean evicted, TradeEvent trade)
        {
            this.evicted = evicted;
            this.trade = trade;
        }
    }

   
    /**
     * Milliseconds follow a colon, e.g. 09:30:05:042. The zone is set by setTimeZone and is shared
     * by the table and, through a copy, the CSV export.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
    private final BookMapRecorder tradeFeed;
    private final TimeAndSalePanelSettings settings;
    private ChartSettings chartSettings;
    private BookmapGlPanel context;
    private JFrame frame;

    private String alias;
    private DetachListener listener;
    private Function<Double, String> priceFormatter;

    private SettingsColumn columnSource;
    private ColumnSettings columnSettings;

    private JTextField minSizeField;
    private JTextField maxSizeField;
    private JCheckBox maxSizeCheckBox;
    private JCheckBox minSizeCheckBox;
    private JCheckBox individualEventsCheckBox;
    private OrderBookTable table;
    private JScrollPane scrollPane;

    private boolean tradesDirty = false;

    private DefaultTableModel tableModel;
    private JLabel showLabel;
    private JRadioButton allRadio;
    private JRadioButton buyRadio;
    private JRadioButton sellRadio;
    private JToggleButton settingsToggle;
    private JButton detachButton;
    private JButton exportButton;
    /**
     * Non-null while a detached window is open. The detach button checks it to refuse a second
     * detach, and reattach clears it.
     */
    private TimeAndSalesFrame detachedWindow;
    /**
     * Merged trades, oldest first, capped at 1000 entries by mergeTrade. Every reader and writer
     * synchronizes on this deque. Only its last entry can fail the current filter, because that
     * entry may still grow through later merges.
     */
    private Deque<TradeEvent> trades = new LinkedList<>();
    /**
     * Pending table updates, guarded by synchronizing on the queue itself. A drain is scheduled
     * whenever the queue goes from empty to non-empty, so it is never left non-empty without one
     * pending.
     */
    private Queue<Object> pendingEvents = new LinkedList<>();

    /**
     * Nano-clock stamp taken at detach. It is the key findDetachedSettings matches against the
     * chart's detached-column entries.
     */
    private Long detachId;


    public static int getSmallRowLimit() {
        return 250;
    }

    public static int getLargeRowLimit() {
        return 500;
    }

    public TimeAndSalesPanel(DetachListener listener, BookmapGlPanel context, BookMapRecorder tradeFeed,
            TimeAndSalePanelSettings settings, SettingsColumn columnSource) {
        this.tradeFeed = tradeFeed;
        this.settings = settings;
        // Must run first because it sets `context`, `frame`, `alias` and `priceFormatter`, which
        // initComponents, the mouse forwarding and addRow all read.
        updateSource(context, listener, false);
        setColumnSource(columnSource);

        // Creates `table` and `scrollPane`, so the listeners below can only be attached after this
        // call.
        initComponents();

        // Each forwarder reads `listener` and `context` when the event fires, so a later
        // updateSource redirects clicks without re-registering. The event is converted into the
        // chart panel's coordinates.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (TimeAndSalesPanel.this.listener != null) {
                    TimeAndSalesPanel.this.listener.onMouseReleased(
                            SwingUtilities.convertMouseEvent(TimeAndSalesPanel.this.table, e, TimeAndSalesPanel.this.context));
                }
            }

        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (TimeAndSalesPanel.this.listener != null) {
                    TimeAndSalesPanel.this.listener
                            .onMouseReleased(SwingUtilities.convertMouseEvent(TimeAndSalesPanel.this, e, TimeAndSalesPanel.this.context));
                }
            }

        });

        scrollPane.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (TimeAndSalesPanel.this.listener != null) {
                    TimeAndSalesPanel.this.listener.onMouseReleased(
                            SwingUtilities.convertMouseEvent(TimeAndSalesPanel.this.scrollPane, e, TimeAndSalesPanel.this.context));
                }
            }

        });

        // Without the window permission the built controls are replaced by a notice label, yet the
        // panel still subscribes to the feed below.
        if (!context.timeAndSaleWindow) {
            showLicenseMessage();
        }

        tradeFeed.addListener(this);
        // setTimeZone ends with onActivate, which loads the feed's existing history and queues the
        // first full table build.
        setTimeZone(TimeContext.getCurrent());
        TimeContext.register(this);
    }

    /**
     * Re-points the panel at another chart panel and owner. The trade feed and panel settings stay
     * as they are.
     */
    public void updateSource(BookmapGlPanel context, DetachListener listener, boolean resetColumn) {
        this.listener = listener;
        this.context = context;

        chartSettings = context.getChartSettings();
        frame = context.getFrame();
        alias = context.getAlias();
        // The tick size is captured once here, so a later tick-size change only takes effect after
        // another updateSource call.
        final double pipSize = tradeFeed.getTickSize();
        // Trade prices are held in ticks and become real prices here. For example, a tick size of
        // 0.25 and a value of 18000 gives 4500.0 before the chart's formatter renders it.
        priceFormatter = (value) -> context.getPriceFormatter().apply(pipSize * value);

        // Clearing the source leaves `columnSettings` untouched, so reattach can still return the
        // old column.
        if (resetColumn) {
            setColumnSource(null);
        }
    }

    /**
     * Removes every child component so only the notice remains. Clicks on the label are forwarded
     * to the owner like the other mouse forwarders.
     */
    private void showLicenseMessage() {
        removeAll();
        JLabel label = new JLabel("<html>Time And Sales is not allowed <br> by your license</html>");
        add(label);

        label.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                if (listener != null) {
                    listener.onMouseReleased(SwingUtilities.convertMouseEvent(label, e, context));
                }
            }

        });
    }

    private void updateTooltips() {
        minSizeCheckBox.setToolTipText("Minimum allowed size of trade to be shown");
        maxSizeCheckBox.setToolTipText("Maximum allowed size of trade to be shown");
        individualEventsCheckBox.setToolTipText(
                "Show individual trade events instead of attempting to reconstruct execution");
        allRadio.setToolTipText("Show all trades, regardless of aggressor");
        sellRadio.setToolTipText("Show only trades where ask is aggressor");
        buyRadio.setToolTipText("Show only trades where bid is aggressor");
        exportButton.setToolTipText("Export data in column as csv file");
        settingsToggle.setToolTipText("Show/hide settings controlls");
        // Once the detach button is disabled during a detach, its tooltip is cleared.
        detachButton.setToolTipText(
                detachButton.isEnabled() ? "Detach column into a separate window" : null);
    }

    /**
     * Builds the filter controls, tool buttons and table, then lays them out. Each filter control
     * writes to `settings`, persists the chart settings and calls onActivate, because filters take
     * effect both while merging and while rebuilding.
     */
    private void initComponents() {
        setLayout(new GridBagLayout());

        scrollPane = new JScrollPane();

        minSizeCheckBox = new JCheckBox("Min size:");
        minSizeCheckBox.setSelected(settings.isMinTradeSizeEnabled());
        minSizeCheckBox.addActionListener((e) -> {
            settings.setMinTradeSizeEnabled(minSizeCheckBox.isSelected());
            saveSettings();
            updateEnabledState();
            onActivate();
        });

        maxSizeCheckBox = new JCheckBox("Max size:");
        maxSizeCheckBox.setSelected(settings.isMaxTradeSizeEnabled());
        maxSizeCheckBox.addActionListener((e) -> {
            settings.setMaxTradeSizeEnabled(maxSizeCheckBox.isSelected());
            saveSettings();
            updateEnabledState();
            onActivate();
        });

        individualEventsCheckBox = new JCheckBox("Show individual trade events");
        individualEventsCheckBox.setSelected(settings.isIndividualTradeEventsShown());
        individualEventsCheckBox.addActionListener((e) -> {
            settings.setIndividualTradeEventsShown(individualEventsCheckBox.isSelected());
            saveSettings();
            onActivate();
        });

        // The text shows the stored size clamped to 1..9999, but passesFilter compares against the
        // stored value itself.
        minSizeField = new JTextField("" + Utils.clamp(settings.getMinTradeSize(), 1, 9999));
        minSizeField.getDocument().addDocumentListener(
                new NumericFieldListener(minSizeField, new NumericFieldListener.NumericFieldCallbacks() {

                    @Override
                    public void refresh() {
                        onActivate();
                    }

                    @Override
                    public void setValue(int value) {
                        settings.setMinTradeSize(value);
                        saveSettings();
                    }

                    @Override
                    public int getValue() {
                        return Utils.clamp(settings.getMinTradeSize(), 1, 9999);
                    }

                }));

        maxSizeField = new JTextField("" + Utils.clamp(settings.getMaxTradeSize(), 1, 9999));
        maxSizeField.getDocument().addDocumentListener(
                new NumericFieldListener(maxSizeField, new NumericFieldListener.NumericFieldCallbacks() {

                    @Override
                    public void refresh() {
                        onActivate();
                    }

                    @Override
                    public void setValue(int value) {
                        settings.setMaxTradeSize(value);
                        saveSettings();
                    }

                    @Override
                    public int getValue() {
                        return Utils.clamp(settings.getMaxTradeSize(), 1, 9999);
                    }

                }));

        // The group makes the three aggressor choices mutually exclusive. The selection is
        // restored from the saved filtering type.
        ButtonGroup group = new ButtonGroup();

        allRadio = new JRadioButton("ALL");
        allRadio.addActionListener((e) -> {
            settings.setFilteringType(TimeAndSalePanelSettings.FilteringType.BOTH);
            saveSettings();
            onActivate();
        });

        showLabel = new JLabel("Show:");

        sellRadio = new JRadioButton("SELL");
        sellRadio.addActionListener((e) -> {
            settings.setFilteringType(TimeAndSalePanelSettings.FilteringType.ASK);
            saveSettings();
            onActivate();
        });

        buyRadio = new JRadioButton("BUY");
        buyRadio.addActionListener((e) -> {
            settings.setFilteringType(TimeAndSalePanelSettings.FilteringType.BID);
            saveSettings();
            onActivate();
        });

        group.add(allRadio);
        group.add(sellRadio);
        group.add(buyRadio);

        allRadio.setSelected(settings.getFilteringType() == TimeAndSalePanelSettings.FilteringType.BOTH);
        sellRadio.setSelected(settings.getFilteringType() == TimeAndSalePanelSettings.FilteringType.ASK);
        buyRadio.setSelected(settings.getFilteringType() == TimeAndSalePanelSettings.FilteringType.BID);

        // Needs both checkboxes and both fields to exist, so it comes after they are created.
        updateEnabledState();

        settingsToggle = new JToggleButton(loadIcon("resources/icons/newBookmapLAF/timandsale/gui_open.png"));
        settingsToggle.setSelected(settings.isSettingsBlockShown());
        updateToggleIcon();
        // Only the layout and icon change. The table content is unaffected, so no onActivate is
        // needed.
        settingsToggle.addActionListener((e) -> {
            settings.setSettingsBlockShown(settingsToggle.isSelected());
            layoutComponents();
            updateToggleIcon();
        });

        BuildFlags.placementBinder.accept(settingsToggle, Placement.STUDY);
        fixHeight(settingsToggle);

        detachButton = new JButton(loadIcon("resources/icons/newBookmapLAF/timandsale/detach.png"));
        detachButton.addActionListener((e) -> {
            // A detach happens only when there is an owner to notify, no window is already open,
            // and the column being detached is known.
            if (listener != null && detachedWindow == null && columnSource != null) {
                // Disabling the button is deferred to the event thread. The state change that
                // blocks a second detach is `detachedWindow`, set synchronously below.
                SwingUtilities.invokeLater(() -> {
                    detachButton.setEnabled(false);
                    updateTooltips();
                });
                // The same id is passed to the owner and later used by findDetachedSettings and
                // onReattach to find this detached column again.
                detachId = NanoClock.currentTimeNanos();
                listener.onDetach(this, columnSource, detachId);
                detachedWindow = new TimeAndSalesFrame(frame, alias, this);
                detachedWindow.setVisible(true);
            }
        });
        fixHeight(detachButton);

        exportButton = new JButton(loadIcon("resources/icons/newBookmapLAF/timandsale/export.png"));
        exportButton.addActionListener((e) -> {
            exportCsv();
        });
        fixHeight(exportButton);

        layoutComponents();
        updateTooltips();

        table = new OrderBookTable();
        scrollPane.setViewportView(table);

        // The model is read-only and has three columns. Each cell holds a LabeledFlag carrying the
        // aggressor side.
        table.setModel(new DefaultTableModel(
                new Object[][] {

                },
                new String[] {
                        "Time", "Price", "Size"
                }) {

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

        });

        table.setFocusable(false);
        table.setRowSelectionAllowed(false);
        // Drains and rebuilds write rows through this cached model.
        tableModel = (DefaultTableModel) table.getModel();

        // Init min widths
        table.getColumnModel().getColumn(0).setMinWidth(104);
        table.getColumnModel().getColumn(1).setMinWidth(65);
        table.getColumnModel().getColumn(2).setMinWidth(37);

        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    }

    /**
     * Forces a 24 px height for the minimum, preferred and maximum sizes and keeps each width as
     * it was.
     */
    private void fixHeight(Component object) {
        object.setMinimumSize(new Dimension(object.getMinimumSize().width, 24));
        object.setPreferredSize(new Dimension(object.getPreferredSize().width, 24));
        object.setMaximumSize(new Dimension(object.getMaximumSize().width, 24));
    }

    /**
     * On a read failure the problem is logged and null is returned, so the button is built without
     * an icon instead of failing.
     */
    private ImageIcon loadIcon(String path) {
        try {
            return new ImageIcon(IconLoader.loadIconBytes(path, BuildFlags.iconColor));
        } catch (IOException e) {
            Log.warn(e.toString());
            return null;
        }
    }

    /**
     * While the settings block is shown the toggle shows the close icon, otherwise the open icon.
     */
    private void updateToggleIcon() {
        settingsToggle.setIcon(loadIcon(settingsToggle.isSelected()
                ? "resources/icons/newBookmapLAF/timandsale/gui_close.png"
                : "resources/icons/newBookmapLAF/timandsale/gui_open.png"));
    }

    /**
     * Rebuilds the whole grid from scratch, so it can be called again whenever the settings block
     * is toggled. Row 0 holds the tool buttons, rows 1 to 4 hold the filters, and the table fills
     * the last row.
     */
    private void layoutComponents() {
        removeAll();
        int row = 0;

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = row;
        add(settingsToggle, constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = row;
        add(exportButton, constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 3;
        constraints.gridy = row;
        // The detach button is left out of the grid entirely when the build flag hides it. It
        // still exists and keeps its listener.
        if (!BuildFlags.hideDetachButton) {
            add(detachButton, constraints);
        }

        row += 1;
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Collapsed rows lose their vertical insets here, so they take no height.
        constraints.insets = adjustInsets(new Insets(5, 5, 0, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = row;
        add(hideWhenCollapsed(minSizeCheckBox), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(0, 5, 0, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 2;
        constraints.gridy = row;

        // `row` is advanced before add, but the constraints already hold row 1, so the size field
        // sits beside its checkbox. The same pattern repeats for the next two rows.
        row += 1;
        add(hideWhenCollapsed(minSizeField), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(3, 5, 0, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = row;
        add(hideWhenCollapsed(maxSizeCheckBox), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(0, 5, 0, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 2;
        constraints.gridy = row;

        row += 1;
        add(hideWhenCollapsed(maxSizeField), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(0, 5, 0, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 4;
        constraints.gridx = 0;
        constraints.gridy = row;

        row += 1;
        add(hideWhenCollapsed(individualEventsCheckBox), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(7, 5, 5, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = row;
        add(hideWhenCollapsed(showLabel), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(5, 5, 5, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 1;
        constraints.gridy = row;
        add(hideWhenCollapsed(allRadio), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(5, 5, 5, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 2;
        constraints.gridy = row;
        add(hideWhenCollapsed(buyRadio), constraints);

        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = adjustInsets(new Insets(5, 5, 5, 5));
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 3;
        constraints.gridy = row;
        add(hideWhenCollapsed(sellRadio), constraints);

        // Only the scroll pane has a vertical weight, so it takes all the height the filter rows
        // leave.
        row += 1;
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.gridwidth = 4;
        constraints.gridx = 0;
        constraints.gridy = row;

        row += 1;
        add(scrollPane, constraints);

        // Required after removeAll and add so the new grid is laid out.
        revalidate();
    }

    /**
     * Keeps the left and right insets and drops the top and bottom ones while the settings block
     * is collapsed.
     */
    private Insets adjustInsets(Insets insets) {
        return settings.isSettingsBlockShown() ? insets : new Insets(0, insets.left, 0, insets.right);
    }

    /**
     * When collapsed, it returns an empty zero-height panel with the real component's widths, so
     * the grid columns keep their widths while the row disappears.
     */
    private Component hideWhenCollapsed(Component component) {
        if (settings.isSettingsBlockShown()) {
            return component;
        } else {
            JPanel panel = new JPanel();
            panel.setMinimumSize(new Dimension(component.getMinimumSize().width, 0));
            panel.setPreferredSize(new Dimension(component.getPreferredSize().width, 0));
            panel.setMaximumSize(new Dimension(component.getMaximumSize().width, 0));
            return panel;
        }
    }

    /**
     * The fields keep their values while disabled. The checkboxes alone decide whether
     * passesFilter uses them.
     */
    private void updateEnabledState() {
        minSizeField.setEnabled(minSizeCheckBox.isSelected());
        maxSizeField.setEnabled(maxSizeCheckBox.isSelected());
    }

    /**
     * Only unsubscribes from the trade feed, which stops onData calls.
     */
    public void notifyOwner() {
        tradeFeed.removeListener(this);
    }

    /**
     * Applies every queued update in arrival order. It holds the queue lock throughout, so an
     * enqueue during the drain waits and then schedules a new drain.
     */
    private void drainPendingEvents() {
        Utils.checkEdt();
        synchronized (pendingEvents) {
            while (!pendingEvents.isEmpty()) {
                Object event = pendingEvents.poll();
                // Events are matched by exact class, so a subclass of these event types would be
                // ignored.
                if (event.getClass() == RepaintMarker.class) {
                    rebuildTable();
                } else if (event.getClass() == TradeRowEvent.class) {
                    TradeRowEvent e = (TradeRowEvent) event;
                    // The guard covers an empty table, for example right after a rebuild that
                    // showed no rows.
                    if (tableModel.getRowCount() > 0) {
                        tableModel.removeRow(0);
                    }

                    if (e.trade != null) {
                        addRow(e.trade);
                    }
                } else if (event.getClass() == TradeRemoveEvent.class) {
                    TradeRemoveEvent e = (TradeRemoveEvent) event;
                    // Drops the oldest visible row to mirror the eviction of the deque's first
                    // entry.
                    if (e.evicted && tableModel.getRowCount() > 0) {
                        tableModel.removeRow(tableModel.getRowCount() - 1);
                    }

                    if (e.trade != null) {
                        addRow(e.trade);
                    }
                }

            }
        }
    }

    /**
     * Replaces `trades` with a fresh merge of the feed's recent events under the current settings,
     * then asks for a full rebuild.
     */
    @Override
    public void onActivate() {
        Deque<TradeEvent> sourceTrades = tradeFeed.getRecentEvents();

        // Locks `trades` first and then the feed's deque. Any other code holding both locks must
        // take them in this same order.
        synchronized (trades) {
            synchronized (sourceTrades) {
                Deque<TradeEvent> merged = mergeAll(sourceTrades, true);
                trades.clear();
                trades.addAll(merged);
            }
        }

        // Queued after the swap, so the rebuild sees the new deque.
        enqueue(new RepaintMarker());
    }

    /**
     * Folds every event in order into a new list. With `cancel` true the list is capped at 1000
     * entries; export passes false to keep everything.
     */
    private Deque<TradeEvent> mergeAll(Deque<TradeEvent> original, boolean cancel) {
        LinkedList<TradeEvent> coped = new LinkedList<>();
        for (TradeEvent t : original) {
            mergeTrade(coped, t, cancel);
        }
        return coped;
    }

    /**
     * Called by the feed for each trade. Merging happens under the `trades` lock, and the
     * resulting update is queued after the lock is released.
     */
    @Override
    public void onData(TradeEvent trade) {
        Object toEnqueue;
        synchronized (trades) {
            toEnqueue = mergeTrade(trades, trade, true);
        }

        // Null means the trade changed nothing visible, for example a trade hidden by the filter
        // that evicted nothing.
        if (toEnqueue != null) {
            enqueue(toEnqueue);
        }
    }

    // Appends the trade or merges it into the previous unfinished one; returns the table update to apply, or null.
    private Object mergeTrade(Deque<TradeEvent> trades, TradeEvent trade, boolean cancelSize) {
        Object toEnqueue = null;

        // A new row starts when there is nothing to merge into, when the last trade is marked
        // finished by isExecutionEnd, or when the user asked for raw events. Otherwise the incoming trade
        // is folded into the last one.
        if (trades.isEmpty() || trades.getLast().isExecutionEnd || settings.isIndividualTradeEventsShown()) {
            // A trade with zero or negative size never starts a row and leaves the deque
            // unchanged.
            if (trade.size <= 0) {
                return null;
            }

            boolean evicted = false;
            // A new row makes the previous last entry final. If that entry fails the filter it is
            // dropped now, so only the newest entry can ever be a hidden one.
            if (!trades.isEmpty()) {
                if (!passesFilter(trades.getLast())) {
                    trades.removeLast();
                }
            }

            trades.add(trade);
            // With 1001 entries after the add, the oldest is popped, leaving 1000, and the
            // eviction is reported.
            if (cancelSize && trades.size() > 1000) {
                trades.pop();
                evicted = true;
            }

            TradeEvent filteredTrade = trade;
            if (!passesFilter(filteredTrade)) {
                filteredTrade = null;
            }

            // An eviction is reported even when the new trade is hidden, so the table still drops
            // its bottom row.
            if (filteredTrade != null || evicted) {
                toEnqueue = new TradeRemoveEvent(evicted, filteredTrade);
            }
        } else {
            TradeEvent lastTrade = trades.removeLast();
            // All parts of one execution must share an aggressor side. A mismatch throws out of
            // onData after the last entry has been removed.
            if (lastTrade.isBidAggressor != trade.isBidAggressor) {
                throw new IllegalStateException("Aggressors for trade components do not match");
            }

            // The merged price is volume weighted. Parts of 100.0 × 2 and 101.0 × 1 merge to 301 /
            // 3 ≈ 100.333 with size 3.
            double price = (lastTrade.price * lastTrade.size + trade.price * trade.size)
                    / (lastTrade.size + trade.size);
            int size = trade.size + lastTrade.size;
            // The merged trade keeps the first part's time, side and isExecutionStart, and takes
            // isExecutionEnd from the newest part, so a closing part stops further merging.
            TradeEvent newTrade = new TradeEvent(lastTrade.time, lastTrade.isBidAggressor, price, size, lastTrade.isExecutionStart,
                    trade.isExecutionEnd, trade.aggressorOrderId, trade.passiveOrderId);
            trades.addLast(newTrade);

            // The two results decide the update. A visible old row is replaced, or removed if the
            // merge now fails the filter. A newly passing merge is inserted. When both fail,
            // nothing is queued.
            boolean passesOld = passesFilter(lastTrade);
            boolean passesNew = passesFilter(newTrade);

            if (passesOld) {
                toEnqueue = new TradeRowEvent(passesNew ? newTrade : null);
            } else if (passesNew) {
                toEnqueue = new TradeRemoveEvent(false, newTrade);
            }
        }

        return toEnqueue;
    }

    /**
     * Queues a table update for the event thread. Only the first event into an empty queue asks
     * Utils.runOnEdtSoon for a drain, so a burst of trades is applied in one pass.
     */
    public void enqueue(Object event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
            if (pendingEvents.size() == 1) {
                Utils.runOnEdtSoon(() -> {
                    drainPendingEvents();
                });
            }
        }
    }

    /**
     * Inserts at row 0, so a rebuild that walks the deque oldest first leaves the newest trade on
     * top.
     */
    private void addRow(TradeEvent trade) {
        boolean isUp = trade.isBidAggressor;
        // The size column shows `trade.size` divided by this value from the painter's provider for
        // the alias. The CSV export writes the raw size instead.
        double pipSize = context.getGlPainter().getProvider().getPrice(alias);

        // Time is converted from nanoseconds to milliseconds and formatted in the panel's zone.
        // For example, 34,205,042,000,000 ns is 34,205,042 ms, which reads 09:30:05:042 in UTC.
        tableModel.insertRow(0,
                new LabeledFlag[] {
                        new LabeledFlag(
                                timeFormat.format(Long.valueOf(TimeUnit.NANOSECONDS.toMillis(trade.time))), isUp),
                        new LabeledFlag(priceFormatter.apply(trade.price), isUp),
                        new LabeledFlag(Utils.formatNumber(trade.size / pipSize), isUp)
                });
    }

    /**
     * Clears and refills the table on the event thread while holding `trades`, so onData cannot
     * change the deque mid-rebuild.
     */
    private void rebuildTable() {
        Utils.checkEdt();
        synchronized (trades) {
            // Clearing the data vector directly fires no model event. The inserts that follow fire
            // their own events, and the repaint at the end covers the rest.
            tableModel.getDataVector().removeAllElements();

            try {
                TradeEvent last = trades.peekLast();

                for (TradeEvent trade : trades) {
                    // Only the last entry can fail the filter, as mergeTrade guarantees, so every
                    // earlier entry is added without checking.
                    if (last != trade || passesFilter(last)) {
                        addRow(trade);
                    }
                }
            } catch (FormatException e) {
                Log.warn(
                        "Attempt to format price for undefined instrument. Fine if it happened when switching to other feed.",
                        e);
            }

            table.repaint();
        }
    }

    /**
     * Both size limits are inclusive. With a minimum of 5 enabled, size 4 is hidden and size 5 is
     * shown. ASK hides bid-aggressor trades, BID shows only them, and BOTH hides nothing by side.
     */
    private boolean passesFilter(TradeEvent trade) {
        if (settings.isMaxTradeSizeEnabled() && trade.size > settings.getMaxTradeSize()) {
            return false;
        }

        if (settings.isMinTradeSizeEnabled() && trade.size < settings.getMinTradeSize()) {
            return false;
        }

        switch (settings.getFilteringType()) {
            case ASK:
                if (trade.isBidAggressor) {
                    return false;
                }
                break;
            case BID:
                if (!trade.isBidAggressor) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Persists the whole chart settings through SettingsManager, the same way returnColumn does.
     */
    private void saveSettings() {
        SettingsManager.getInstance().saveChartSettings(chartSettings);
    }

    public TimeAndSalePanelSettings getSettings() {
        return settings;
    }

    /**
     * Deferred to the event thread, where the table's renderers are rebuilt and the panel is
     * revalidated and repainted.
     */
    public void refresh() {
        SwingUtilities.invokeLater(() -> {
            table.initRenderers();
            this.revalidate();
            this.repaint();
        });
    }

    /**
     * If a detached entry exists for `detachId`, hands the column back. With an owner, the owner
     * re-inserts it at the preferred index. Without one, the panel restores the column in the
     * chart settings itself. Whichever branch runs, the panel then stops listening to the feed.
     */
    public void reattach() {
        DetachedColumnSettings detach = findDetachedSettings();
        if (detach != null) {
            if (listener != null) {
                int desiredIndex = detach.getPrefferedIndex();
                // The owner returns the column source to use next, which replaces the current one.
                setColumnSource(listener.onReattach(this, settings, columnSettings, desiredIndex, detachId));
                detachedWindow = null;
                SwingUtilities.invokeLater(() -> {
                    detachButton.setEnabled(true);
                    updateTooltips();
                });
            } else {
                returnColumn();
                notifyOwner();
            }
        }

        tradeFeed.removeListener(this);
    }

    /**
     * Precondition: a detached entry for `detachId` must exist, since its preferred index is read
     * without a null check. Nothing happens when `columnSettings` is null.
     */
    private void returnColumn() {
        if (columnSettings != null) {
            List<ColumnSettings> columns = chartSettings.getColumns();
            DetachedColumnSettings detach = findDetachedSettings();

            // Both the detached entry and the old column object are removed before a copy is
            // inserted, so the column is never listed twice.
            chartSettings.getDetachedColumns().remove(detach);
            columns.remove(columnSettings);
            // The copy goes to the preferred index, capped at the end of the shortened
            // list. With 3 columns left and a preferred index of 5, it lands at index 3.
            columns.add(Math.min(detach.getPrefferedIndex(), columns.size()), new ColumnSettings(columnSettings));

            SettingsManager.getInstance().saveChartSettings(chartSettings);
        }
    }

    /**
     * Returns any detached-column entry whose id matches `detachId`, or null when none does.
     */
    private DetachedColumnSettings findDetachedSettings() {
        return chartSettings.getDetachedColumns().stream()
                .filter(setting -> setting.getDetachId() == detachId)
                .findAny()
                .orElse(null);
    }

    /**
     * Asks for a target file and confirms any overwrite on the calling thread. The file is then
     * written on a new thread from a fresh, uncapped merge of the feed's events.
     */
    public void exportCsv() {
        FileDialog dialog = new FileDialog(frame, "Export column", FileDialog.SAVE);
        dialog.setFile("*.csv");
        dialog.setVisible(true);

        // A null name means the dialog was cancelled, and nothing is exported.
        String fileName = dialog.getFile();

        if (fileName != null) {
            if (!fileName.endsWith(".csv")) {
                fileName += ".csv";
            }

            File file = new File(dialog.getDirectory(), fileName);
            // The prompt only appears for an existing regular file. Answering no or closing the
            // prompt aborts the export.
            if (file.exists() && file.isFile()) {
                int choice = JOptionPane.showConfirmDialog(frame,
                        "File already exists.\nWould you like to overwrite it?",
                        "File already exists",
                        JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            Log.info("Exporting time and sales column to " + fileName);

            // The background thread gets its own copy because SimpleDateFormat is not safe to
            // share between threads. The copy keeps the current zone.
            final SimpleDateFormat exportFormat = (SimpleDateFormat) timeFormat.clone();
            Utils.newThread(() -> {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    file.createNewFile();
                    // The same merge and filter rules as the table apply, except that nothing is
                    // evicted, so the export can hold more than 1000 trades.
                    Deque<TradeEvent> exported = mergeAll(tradeFeed.getRecentEvents(), false);
                    if (!exported.isEmpty()) {
                        // mergeTrade has already removed hidden entries except possibly the last
                        // one, which is dropped here.
                        if (!passesFilter(exported.getLast())) {
                            exported.removeLast();
                        }
                    }

                    // Each line has the time, B for a bid aggressor or S otherwise, the formatted
                    // price, and the unscaled size.
                    for (TradeEvent event : exported) {
                        writer.write(
                                exportFormat.format(
                                        new Date(
                                                TimeUnit.NANOSECONDS.toMillis(event.time)))
                                        + "," + (event.isBidAggressor ? "B" : "S")
                                        + "," + priceFormatter.apply(event.price)
                                        + "," + event.size
                                        + System.lineSeparator());
                    }
                } catch (IOException e) {
                    Log.error("Error while writing time and sales to file " + file.getAbsolutePath() + ": " + e);
                    JOptionPane.showMessageDialog(frame,
                            "Error while exporting time and sales: " + System.lineSeparator() + e,
                            "Error while exporting time and sale",
                            JOptionPane.ERROR_MESSAGE);
                }
            }).start();

        }
    }

    /**
     * A null source keeps the previous `columnSettings`.
     */
    public void setColumnSource(SettingsColumn columnSource) {
        this.columnSource = columnSource;
        if (columnSource != null) {
            this.columnSettings = columnSource.getSettings();
        }
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Rows hold already formatted text, so the whole table is rebuilt through onActivate to show
     * the new zone.
     */
    public void setTimeZone(TimeZone timeZone) {
        timeFormat.setTimeZone(timeZone);
        onActivate();
    }

    /**
     * Implemented by the owner of the panel. It receives mouse releases converted to the chart
     * panel's coordinates, is told about a detach with its id, and on reattach returns the column
     * source for the desired index.
     */
    public interface DetachListener {

        void onMouseReleased(MouseEvent e);

        void onDetach(TimeAndSalesPanel panel, SettingsColumn settings, long detachId);

        SettingsColumn onReattach(TimeAndSalesPanel panel, TimeAndSalePanelSettings settings,
                ColumnSettings columnSettings, int desiredIndex, long detachId);

    }

}
