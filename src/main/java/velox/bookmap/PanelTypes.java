/*
 * Builds a chart's trade control panel: six wrapped sections stacked in a BoxLayout inside a
 * scroll pane, whose controls supply order size, durations, stop type and offset, bracket offsets,
 * OCO/OSO and the order destination through public getters. The constructor runs loadValues, the
 * section builders and restoreState, and only then bindListeners, so the initial values taken from
 * TradeControlPanelSettings trigger no saves. Most control listeners write their value into the
 * settings object and persist the chart settings through SettingsManager. The wrappers list alone
 * fixes the panel order: the ItemRegistry callbacks reorder or hide its entries, then saveState
 * and refreshLayout rewrite the stored list and rebuild the stack. A 500 ms Swing timer refreshes
 * the info labels while the panel is showing, and dispose stops that timer and saves the layout.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.UIManager;

import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderType;
import velox.config.beans.ChartSettings;
import velox.config.beans.TradeControlPanelSettings;
import velox.config.beans.TradeControlPanelSettings.BlockPanelState;
import velox.config.beans.TradingSettings;

/**
 * The trade control panel of a chart, shown over its trade control column. It holds what the
 * chart's order clicks read: trading mode, order size, limit and stop durations, stop order type
 * and offset, brackets, OCO/OSO and the cross instrument target. Each part is a panel in a
 * PanelWrapper; the wrappers are stacked top to bottom and managed through ItemRegistry (hide,
 * move, add back, restore). Every control starts from the chart's TradeControlPanelSettings and
 * writes its changes back.
 */
public class PanelTypes extends JPanel implements ItemRegistry {

    /**
     * The pane that holds the panel.
     */
    public interface TradePanelHost {
        /**
         * Called when the order size spinner changes; that change is not written to the settings.
         */
        void onInteraction();

        /**
         * Told after every refreshLayout whether the stacked panels are taller than this panel.
         */
        void setScrollbarVisible(boolean shall);

        /**
         * Receives mode.isAnyTradingEnabled() whenever the trading mode combo changes.
         */
        void setTradingActive(boolean active);
    }

    public static final Color defaultBackground = UIManager.getColor("Panel.background");
    /**
     * Also the highlight colour that flash puts behind a control for 300 ms.
     */
    public static final Color dragBackground = new Color(70, 90, 120);

    /**
     * Default top-to-bottom order of the panels and the tags given to each wrapper; clearItems
     * rebuilds the order from this array, and index 4 names the info panel.
     */
    public static final String[] panelNamesAlt = { "Trading mode panel", "Order size panel", "Order settings panel",
            "Brackets panel", "Info panel", "Cross instrument trading panel" };

    /**
     * Parallel to infoFieldDefaults and infoValues: index i names the row whose label updateInfo
     * fills at infoValues[i].
     */
    public static final String[] infoFieldNames = { "Position", "Open P&L", "Realized P&L", "Total P&L",
            "Average price", "Bought", "Sold" };
    public static final boolean[] infoFieldDefaults = { true, true, false, true, false, false, false };

    /**
     * Content width in pixels, without the scrollbar.
     */
    private static final int CONTENT_WIDTH = 120;
    private static final String NO_TARGET = "<NONE>";
    /**
     * Order matters: the stop type combo saves and restores its selected index into this array, so
     * index 0 is STP and index 1 is STP_LMT.
     */
    private static final OrderType[] STOP_TYPES = { OrderType.STP, OrderType.STP_LMT };

    public static int getScrollBarWidth() {
        // Measures a fresh vertical scrollbar, so the width follows the current look and feel.
        return new JScrollBar(JScrollBar.VERTICAL).getPreferredSize().width;
    }

    /**
     * The narrowest width that shows the panel's controls, plus the scrollbar when it is shown.
     */
    public static int getPanelWidth(boolean withScrollbar) {
        // For example, with a 17 pixel scrollbar this returns 137 when the scrollbar is shown and
        // 120 when it is not.
        return CONTENT_WIDTH + (withScrollbar ? getScrollBarWidth() : 0);
    }

    private final TradePanelHost host;
    private final InstrumentTracker instrument;
    private final BookmapApi provider;
    private final ChartSettings chartSettings;
    /**
     * Every listener writes here and then calls save(), which persists chartSettings.
     */
    private final TradeControlPanelSettings settings;
    private final Consumer<TradingSettings.TradingMode> modeListener;

    private final JPanel stack = new JPanel();
    private final JScrollPane scrollPane;
    /**
     * Current panel order, hidden panels included; refreshLayout stacks the wrappers in this order
     * and stores each index as the wrapper's order.
     */
    private final List<PanelWrapper> wrappers = new ArrayList<>();
    /**
     * Wrapper picked by "Move panel" and waiting for the click on its target; null when no move is
     * in progress.
     */
    private PanelWrapper moving;
    /**
     * Set through setAutoRefresh; while it is set, refresh() also updates the info labels.
     */
    private boolean autoRefresh;

    private final JComboBox<TradingSettings.TradingMode> modeCombo = new JComboBox<>(TradingSettings.TradingMode.values());
    /**
     * Six preset size buttons in a 2 by 3 grid; button i shows and applies
     * settings.getOrderSize(i).
     */
    private final JButton[] sizeButtons = new JButton[6];
    /**
     * Minimum 1, so an order size of 0 can't be entered; loadValues and the preset editor clamp to
     * the same minimum.
     */
    private final JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JComboBox<OrderDuration> limitDurationCombo = new JComboBox<>(OrderDuration.values());
    private final JComboBox<OrderDuration> stopDurationCombo = new JComboBox<>(OrderDuration.values());
    private final JComboBox<OrderType> stopTypeCombo = new JComboBox<>(STOP_TYPES);
    /**
     * The stop offset may be 0, unlike the bracket spinners, whose minimum is 1.
     */
    private final JSpinner stopOffsetSpinner = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    private final JCheckBox bracketsBox = new JCheckBox("Brackets");
    private final JCheckBox tpBox = new JCheckBox("TP");
    private final JCheckBox slBox = new JCheckBox("SL");
    private final JCheckBox tsBox = new JCheckBox("Trailing");
    private final JSpinner tpSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner slSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner tsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JCheckBox ocoBox = new JCheckBox("OCO");
    private final JCheckBox osoBox = new JCheckBox("OSO");
    private final JToggleButton crossButton = new JToggleButton("Cross trading");
    /**
     * Holds NO_TARGET first, then every instrument of the provider except this chart's own.
     */
    private final JComboBox<String> targetCombo = new JComboBox<>();
    /**
     * Re-entry guard for updateCrossTrading while the cross trade manager calls back into this
     * panel.
     */
    private boolean crossUpdating;
    /**
     * Filled by createInfoPanel, one label per infoFieldNames entry.
     */
    private final JLabel[] infoValues = new JLabel[infoFieldNames.length];
    private final Timer infoTimer;

    public PanelTypes(TradePanelHost host, InstrumentTracker instrument, BookmapApi provider, ChartSettings chartSettings,
            BookMapChart chart, Consumer<TradingSettings.TradingMode> modeListener) {
        super(new BorderLayout());
        this.host = host;
        this.instrument = instrument;
        this.provider = provider;
        this.chartSettings = chartSettings;
        this.settings = chartSettings.getTradeControlPanelSettings();
        this.modeListener = modeListener;
        setName("trade-control-panel");

        stack.setLayout(new BoxLayout(stack, BoxLayout.PAGE_AXIS));
        scrollPane = new JScrollPane(stack, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);

        // Values are loaded before the panels are built, because createSizePanel reads the preset
        // sizes. They are also loaded before bindListeners, so setting them triggers no listener
        // and no save.
        loadValues();
        addWrapper(new PanelWrapper(createModePanel(), panelNamesAlt[0], this));
        addWrapper(new PanelWrapper(createSizePanel(), panelNamesAlt[1], this));
        addWrapper(new PanelWrapper(createOrderSettingsPanel(), panelNamesAlt[2], this));
        addWrapper(new PanelWrapper(createBracketsPanel(), panelNamesAlt[3], this));
        // The info panel is wrapped by InfoBlockMenu, which also receives its row blocks and the
        // settings.
        addWrapper(createInfoPanel());
        addWrapper(new PanelWrapper(createCrossPanel(), panelNamesAlt[5], this));
        // Reorders and hides the wrappers from the saved state before the first layout.
        restoreState();
        // Listeners are attached last; from here on, each change of a bound control is written
        // back to the settings.
        bindListeners();

        // The info blocks follow the position and P&L while the panel is shown.
        infoTimer = new Timer(500, e -> {
            // isShowing is false while the panel or an ancestor is hidden or off screen, so no
            // position summary is fetched then.
            if (isShowing()) {
                updateInfo();
            }
        });
        infoTimer.start();
    }

    private void addWrapper(PanelWrapper wrapper) {
        // Each wrapper gets its mouse listeners once, here at registration.
        wrapper.addMouseListeners();
        wrappers.add(wrapper);
    }

    private void loadValues() {
        // A null pinned mode shows as OFF.
        modeCombo.setSelectedItem(settings.getPinnedTradingMode() == null ? TradingSettings.TradingMode.OFF
                : settings.getPinnedTradingMode());
        // The spinner starts at preset 0, raised to 1 when the saved size is lower, to stay inside
        // the model's minimum.
        sizeSpinner.setValue(Math.max(1, settings.getOrderSize(0)));
        // A saved index outside the enum falls back to its first value; see clampIndex.
        limitDurationCombo.setSelectedIndex(clampIndex(settings.getIndCombobOrderDuration(), OrderDuration.values().length));
        stopDurationCombo.setSelectedIndex(clampIndex(settings.getIndCombobStopOrderDuration(), OrderDuration.values().length));
        stopTypeCombo.setSelectedIndex(clampIndex(settings.getIndCombobStopOrderType(), STOP_TYPES.length));
        // A negative saved offset becomes 0.
        stopOffsetSpinner.setValue(Math.max(0, settings.getValSpinnerStopOrderOffset()));
        bracketsBox.setSelected(settings.isCbBracketsSelected());
        tpBox.setSelected(settings.isCbTpSelected());
        slBox.setSelected(settings.isCbSlSelected());
        tsBox.setSelected(settings.isCbTsSelected());
        tpSpinner.setValue(Math.max(1, settings.getValSpinnerTp()));
        slSpinner.setValue(Math.max(1, settings.getValSpinnerSl()));
        tsSpinner.setValue(Math.max(1, settings.getValSpinnerTs()));
        ocoBox.setSelected(settings.isCbOcoSelected());
        osoBox.setSelected(settings.isCbOsoSelected());
        crossButton.setSelected(settings.isTglBtnCrossInstrumentTradingSelected());
        // NO_TARGET is added first, so it stays selected when the saved target is not among the
        // items, because an uneditable combo keeps its selection for an unknown item.
        targetCombo.addItem(NO_TARGET);
        for (String alias : provider.getInstruments()) {
            // The chart's own instrument is left out, so it can't become its own target.
            if (!alias.equals(instrument.account)) {
                targetCombo.addItem(alias);
            }
        }
        targetCombo.setSelectedItem(settings.getCombobTargetInstrument());
    }

    /**
     * Keeps index only for 0 <= index < count; with count 2, an index of 1 stays 1, while 2 or -1
     * give 0.
     */
    private static int clampIndex(int index, int count) {
        return index >= 0 && index < count ? index : 0;
    }

    private JPanel createModePanel() {
        JPanel panel = titled("Trading", new GridLayout(1, 1));
        panel.add(modeCombo);
        return panel;
    }

    private JPanel createSizePanel() {
        JPanel panel = titled("Order size", new BorderLayout());
        JPanel buttons = new JPanel(new GridLayout(2, 3));
        for (int i = 0; i < sizeButtons.length; i++) {
            final int index = i;
            sizeButtons[i] = new JButton();
            // A preset click only sets the spinner, which calls host.onInteraction. The preset is
            // read at click time, so edits made through disableItem apply without rebuilding the
            // buttons.
            sizeButtons[i].addActionListener(e -> sizeSpinner.setValue(settings.getOrderSize(index)));
            buttons.add(sizeButtons[i]);
        }
        // The texts are set after all six buttons exist, because updateSizeButtons touches each of
        // them.
        updateSizeButtons();
        panel.add(buttons, BorderLayout.CENTER);
        panel.add(sizeSpinner, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel createOrderSettingsPanel() {
        JPanel panel = titled("Orders", new GridLayout(4, 2));
        panel.add(new JLabel("Limit TIF"));
        panel.add(limitDurationCombo);
        panel.add(new JLabel("Stop TIF"));
        panel.add(stopDurationCombo);
        panel.add(new JLabel("Stop type"));
        panel.add(stopTypeCombo);
        panel.add(new JLabel("Stop offset"));
        panel.add(stopOffsetSpinner);
        return panel;
    }

    private JPanel createBracketsPanel() {
        JPanel panel = titled("Brackets", new GridLayout(5, 2));
        panel.add(bracketsBox);
        panel.add(Box.createGlue());
        panel.add(tpBox);
        panel.add(tpSpinner);
        panel.add(slBox);
        panel.add(slSpinner);
        panel.add(tsBox);
        panel.add(tsSpinner);
        panel.add(ocoBox);
        panel.add(osoBox);
        return panel;
    }

    private PanelWrapper createInfoPanel() {
        // Zero rows and one column: the grid grows by one row per info field.
        JPanel panel = titled("Info", new GridLayout(0, 1));
        ArrayList<InfoBlockMenu.InfoBlock> blocks = new ArrayList<>();
        for (int i = 0; i < infoFieldNames.length; i++) {
            JPanel row = new JPanel(new GridLayout(1, 2));
            row.add(new JLabel(infoFieldNames[i]));
            infoValues[i] = new JLabel("--");
            row.add(infoValues[i]);
            panel.add(row);
            // Each row is also handed to InfoBlockMenu as a block under its field name.
            blocks.add(new InfoBlockMenu.InfoBlock(row, infoFieldNames[i]));
        }
        return new InfoBlockMenu(panel, panelNamesAlt[4], this, blocks, settings);
    }

    private JPanel createCrossPanel() {
        JPanel panel = titled("Cross instrument", new GridLayout(2, 1));
        panel.add(crossButton);
        panel.add(targetCombo);
        return panel;
    }

    private static JPanel titled(String title, java.awt.LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBorder(BorderFactory.createTitledBorder(title));
        // Under BoxLayout the width may grow to the stack's width, while the height is capped at
        // the preferred height measured here.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
        return panel;
    }

    private void bindListeners() {
        modeCombo.addActionListener(e -> {
            // The mode is stored first, then the listener and the host are notified, then the
            // settings are saved.
            TradingSettings.TradingMode mode = getTradingMode();
            settings.setPinnedTradingMode(mode);
            modeListener.accept(mode);
            host.setTradingActive(mode.isAnyTradingEnabled());
            save();
        });
        // The current order size is read by getOrderSize when needed and is not stored in the
        // settings.
        sizeSpinner.addChangeListener(e -> host.onInteraction());
        limitDurationCombo.addActionListener(e -> {
            // Stores the combo index, which loadValues reads back through clampIndex.
            settings.setIndCombobOrderDuration(limitDurationCombo.getSelectedIndex());
            save();
        });
        stopDurationCombo.addActionListener(e -> {
            settings.setIndCombobStopOrderDuration(stopDurationCombo.getSelectedIndex());
            save();
        });
        stopTypeCombo.addActionListener(e -> {
            settings.setIndCombobStopOrderType(stopTypeCombo.getSelectedIndex());
            save();
        });
        stopOffsetSpinner.addChangeListener(e -> {
            settings.setValSpinnerStopOrderOffset((Integer) stopOffsetSpinner.getValue());
            save();
        });
        bracketsBox.addActionListener(e -> {
            settings.setCbBracketsSelected(bracketsBox.isSelected());
            save();
        });
        tpBox.addActionListener(e -> {
            settings.setCbTpSelected(tpBox.isSelected());
            save();
        });
        slBox.addActionListener(e -> {
            settings.setCbSlSelected(slBox.isSelected());
            save();
        });
        tsBox.addActionListener(e -> {
            settings.setCbTsSelected(tsBox.isSelected());
            save();
        });
        tpSpinner.addChangeListener(e -> {
            settings.setValSpinnerTp((Integer) tpSpinner.getValue());
            save();
        });
        slSpinner.addChangeListener(e -> {
            settings.setValSpinnerSl((Integer) slSpinner.getValue());
            save();
        });
        tsSpinner.addChangeListener(e -> {
            settings.setValSpinnerTs((Integer) tsSpinner.getValue());
            save();
        });
        ocoBox.addActionListener(e -> {
            settings.setCbOcoSelected(ocoBox.isSelected());
            save();
        });
        osoBox.addActionListener(e -> {
            settings.setCbOsoSelected(osoBox.isSelected());
            save();
        });
        crossButton.addActionListener(e -> {
            settings.setTglBtnCrossInstrumentTradingSelected(crossButton.isSelected());
            save();
            // Cross trading is updated after saving, so the saved settings already hold the new
            // toggle state.
            updateCrossTrading();
        });
        targetCombo.addActionListener(e -> {
            settings.setCombobTargetInstrument((String) targetCombo.getSelectedItem());
            save();
            // With the toggle off, updateCrossTrading uses NO_TARGET instead of the selection.
            updateCrossTrading();
        });
    }

    /**
     * Starts the pair from this chart to the target when cross trading is on, after closing any
     * other of its pairs; when it is off, closes them. Starting and closing select the target here
     * again, which changes nothing more.
     */
    private void updateCrossTrading() {
        // An off toggle means NO_TARGET, whatever the combo shows.
        String target = crossButton.isSelected() ? (String) targetCombo.getSelectedItem() : NO_TARGET;
        CrossTradeManager manager = CrossTradeManager.getInstance();
        // Nothing happens when the manager already links this instrument to the wanted target, or
        // while a call from here is still running. The selection the manager makes then re-enters
        // through the combo listener and stops at this guard.
        if (!crossUpdating && !target.equals(manager.getLinkedSymbol(instrument))) {
            crossUpdating = true;
            // addInstrument runs for every change, also when switching off; containsSymbol follows
            // only for a real target.
            manager.addInstrument(instrument);
            if (!NO_TARGET.equals(target)) {
                manager.containsSymbol(instrument, target);
            }
            crossUpdating = false;
        }
    }

    private void save() {
        // Writes the whole chart settings on each single change.
        SettingsManager.getInstance().saveChartSettings(chartSettings);
    }

    private void updateSizeButtons() {
        for (int i = 0; i < sizeButtons.length; i++) {
            sizeButtons[i].setText(String.valueOf(settings.getOrderSize(i)));
        }
    }

    private void updateInfo() {
        // A fresh summary is fetched on each call, and the P&L type from the settings decides how
        // the three P&L values are formatted.
        InstrumentTracker.PositionSummary summary = instrument.getPositionSummary(provider);
        TradeControlPanelSettings.PnlType pnlType = settings.getPnlType();
        // Each label index matches infoFieldNames.
        infoValues[0].setText(String.valueOf(summary.getPosition()));
        infoValues[1].setText(summary.formatOpenPnl(pnlType));
        infoValues[2].setText(summary.formatRealizedPnl(pnlType));
        infoValues[3].setText(summary.formatTotalPnl(pnlType));
        infoValues[4].setText(summary.getPnlText());
        infoValues[5].setText(String.valueOf(summary.getBuyVolume()));
        infoValues[6].setText(String.valueOf(summary.getSellVolume()));
    }

    /**
     * Lays the visible wrappers out in their current order and restores the saved order and
     * visibility of the panels; a panel without a saved state stays visible in its default place.
     */
    private void restoreState() {
        // Example: saved states for the brackets panel (hidden) and then the trading mode panel
        // give brackets, trading mode, then the other four in construction order, with only
        // brackets hidden.
        List<PanelWrapper> ordered = new ArrayList<>();
        for (BlockPanelState state : settings.getBlockPanelsStateList()) {
            PanelWrapper wrapper = findWrapper(state.getTag());
            // Tags without a wrapper and repeated tags are skipped, so a saved list with repeats
            // can't place a panel twice.
            if (wrapper != null && !ordered.contains(wrapper)) {
                wrapper.setVisible(state.isVisible());
                ordered.add(wrapper);
            }
        }
        // Wrappers missing from the saved list keep their relative order and their visibility.
        for (PanelWrapper wrapper : wrappers) {
            if (!ordered.contains(wrapper)) {
                ordered.add(wrapper);
            }
        }
        wrappers.clear();
        wrappers.addAll(ordered);
        refreshLayout();
    }

    private void saveState() {
        ArrayList<BlockPanelState> states = settings.getBlockPanelsStateList();
        // The settings' list is cleared and refilled in place, one state per wrapper in current
        // order, hidden wrappers included.
        states.clear();
        for (PanelWrapper wrapper : wrappers) {
            // getOrder here is the index that refreshLayout assigned last.
            states.add(new BlockPanelState(wrapper.getTag(), wrapper.isVisible(), wrapper.getScale(), wrapper.getOrder()));
        }
        save();
    }

    private PanelWrapper findWrapper(String tag) {
        for (PanelWrapper wrapper : wrappers) {
            // Returns the first match, or null when none matches.
            if (wrapper.matchesTag(tag)) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Stacks the wrapped panels in order and reports whether they need the scrollbar.
     */
    public void refreshLayout() {
        // Hidden wrappers are added too; a BoxLayout gives invisible components no space.
        stack.removeAll();
        for (int i = 0; i < wrappers.size(); i++) {
            // Order numbers follow list positions, so after a move every wrapper is renumbered
            // from 0.
            wrappers.get(i).setOrder(i);
            stack.add(wrappers.get(i).getPanel());
        }
        stack.revalidate();
        // Validating first gives the panel and the stack their sizes before the scrollbar check
        // reads them.
        validate();
        host.setScrollbarVisible(isScrollbarVisible());
        repaint();
    }

    public boolean isScrollbarVisible() {
        // A height of 0 means no layout has happened yet, and then no scrollbar is reported.
        return getHeight() > 0 && stack.getPreferredSize().height > getHeight();
    }

    public void dispose() {
        // The timer stops first, so no update runs on a removed panel; the layout is saved before
        // the panel leaves its parent.
        infoTimer.stop();
        saveState();
        if (getParent() != null) {
            getParent().remove(this);
        }
    }

    public TradingSettings.TradingMode getTradingMode() {
        return (TradingSettings.TradingMode) modeCombo.getSelectedItem();
    }

    public void disableTrading() {
        // Goes through the combo listener, so OFF is stored, reported and saved like a user
        // choice.
        modeCombo.setSelectedItem(TradingSettings.TradingMode.OFF);
    }

    /**
     * Briefly highlights the trading mode, e.g. when Escape is pressed while trading is off.
     */
    public void flashTradingModeColor() {
        flash(modeCombo);
    }

    /**
     * Briefly highlights the order size, e.g. when Escape is pressed while trading is on.
     */
    public void flashSizeColor() {
        flash(sizeSpinner);
    }

    private static void flash(javax.swing.JComponent component) {
        // The colour from before the first of overlapping flashes is kept in a client property, so
        // a second flash within 300 ms restores that colour instead of the highlight.
        Object saved = component.getClientProperty("flash.original");
        Color original = saved instanceof Color ? (Color) saved : component.getBackground();
        component.putClientProperty("flash.original", original);
        component.setBackground(dragBackground);
        Timer timer = new Timer(300, e -> {
            component.setBackground(original);
            component.putClientProperty("flash.original", null);
        });
        // A one-shot timer that restores the colour once.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Cross trading needs a target instrument once it is switched on.
     */
    public boolean checkCrossTradingAllowed() {
        // Example: toggle on with NO_TARGET selected returns false; toggle off returns true
        // whatever is selected.
        return !crossButton.isSelected() || !NO_TARGET.equals(targetCombo.getSelectedItem());
    }

    /**
     * The instrument orders are sent to: the cross trading target when cross trading is on,
     * otherwise the chart's own instrument.
     */
    public String getRoundMode() {
        // Same rule as checkCrossTradingAllowed: an enabled toggle without a target falls back to
        // the chart's own account.
        if (crossButton.isSelected() && !NO_TARGET.equals(targetCombo.getSelectedItem())) {
            return (String) targetCombo.getSelectedItem();
        }
        return instrument.account;
    }

    public void selectTargetInstrument(InstrumentTracker target) {
        // The combo is uneditable, so an alias not yet listed is added first, or setSelectedItem
        // would ignore it. The selection then fires the combo listener, which saves it.
        if (((javax.swing.DefaultComboBoxModel<String>) targetCombo.getModel()).getIndexOf(target.account) < 0) {
            targetCombo.addItem(target.account);
        }
        targetCombo.setSelectedItem(target.account);
    }

    public int getOrderSize() {
        return (Integer) sizeSpinner.getValue();
    }

    public OrderDuration getLimitDuration() {
        return (OrderDuration) limitDurationCombo.getSelectedItem();
    }

    public OrderDuration getStopDuration() {
        return (OrderDuration) stopDurationCombo.getSelectedItem();
    }

    public OrderType getStopType() {
        return (OrderType) stopTypeCombo.getSelectedItem();
    }

    public int getStopOffset() {
        return (Integer) stopOffsetSpinner.getValue();
    }

    public boolean isBracketsEnabled() {
        return bracketsBox.isSelected();
    }

    /**
     * The bracket offsets in ticks; 0 when the bracket part is off.
     */
    public int getTakeProfit() {
        return bracketsBox.isSelected() && tpBox.isSelected() ? (Integer) tpSpinner.getValue() : 0;
    }

    public int getStopLoss() {
        // Same rule as getTakeProfit: with brackets on, SL off and the spinner at 8, this returns
        // 0.
        return bracketsBox.isSelected() && slBox.isSelected() ? (Integer) slSpinner.getValue() : 0;
    }

    public int getTrailing() {
        return bracketsBox.isSelected() && tsBox.isSelected() ? (Integer) tsSpinner.getValue() : 0;
    }

    public boolean isOcoSelected() {
        return ocoBox.isSelected();
    }

    public boolean isOsoSelected() {
        return osoBox.isSelected();
    }

    /**
     * Shows a panel hidden with "Hide panel".
     */
    @Override
    public void addItem(String item) {
        PanelWrapper wrapper = findWrapper(item);
        // Only a hidden panel is shown again, and the state is saved before the stack is rebuilt.
        if (wrapper != null && !wrapper.isVisible()) {
            wrapper.setVisible(true);
            saveState();
            refreshLayout();
        }
    }

    /**
     * "Hide panel".
     */
    @Override
    public void removeItem(String item) {
        PanelWrapper wrapper = findWrapper(item);
        // Hiding a panel that is already hidden or unknown changes nothing and saves nothing.
        if (wrapper != null && wrapper.isVisible()) {
            wrapper.setVisible(false);
            saveState();
            refreshLayout();
        }
    }

    /**
     * "Move panel": the other panels are highlighted, and the next click on one of them puts the
     * moved panel before it (see enableItem).
     */
    @Override
    public void selectItem(String item) {
        moving = findWrapper(item);
        if (moving != null) {
            // Every other wrapper, hidden ones included, is asked to turn on its highlight.
            for (PanelWrapper wrapper : wrappers) {
                if (wrapper != moving) {
                    wrapper.enable();
                }
            }
        }
    }

    /**
     * A click on a highlighted panel while a move is in progress.
     */
    @Override
    public void enableItem(String item) {
        PanelWrapper target = findWrapper(item);
        // The removal comes first and the index is taken afterwards, so the moved panel always
        // lands directly before the target. With A, B, C, moving C before A gives C, A, B, and
        // moving A before C gives B, A, C.
        if (moving != null && target != null && target != moving) {
            wrappers.remove(moving);
            wrappers.add(wrappers.indexOf(target), moving);
        }
        // The highlights are removed and the move ends even when the click hit no valid target.
        for (PanelWrapper wrapper : wrappers) {
            wrapper.disable();
        }
        moving = null;
        saveState();
        refreshLayout();
    }

    /**
     * "Customize sizes" of the order size panel: edits the six preset sizes.
     */
    @Override
    public void disableItem(String item) {
        JPanel editor = new JPanel(new GridLayout(2, 3));
        JSpinner[] spinners = new JSpinner[sizeButtons.length];
        for (int i = 0; i < spinners.length; i++) {
            // Each editor spinner starts from the saved preset, raised to 1 if lower.
            spinners[i] = new JSpinner(new SpinnerNumberModel(Math.max(1, settings.getOrderSize(i)), 1, Integer.MAX_VALUE, 1));
            editor.add(spinners[i]);
        }
        // The presets change only on OK; Cancel or closing the dialog leaves them and the buttons
        // as they were.
        if (JOptionPane.showConfirmDialog(this, editor, "Order sizes", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            for (int i = 0; i < spinners.length; i++) {
                settings.setOrderSizes(i, (Integer) spinners[i].getValue());
            }
            updateSizeButtons();
            save();
        }
    }

    /**
     * True while a move waits for the click on its target panel.
     */
    @Override
    public boolean isReady() {
        return moving != null;
    }

    /**
     * Repaints a wrapper whose highlight changed.
     */
    @Override
    public void renameItem(String item) {
        PanelWrapper wrapper = findWrapper(item);
        if (wrapper != null) {
            // Only the wrapper's panel is repainted; the layout is not rebuilt.
            wrapper.getPanel().repaint();
        }
    }

    /**
     * The last visible panel can not be hidden.
     */
    @Override
    public boolean isEmpty() {
        int visible = 0;
        for (PanelWrapper wrapper : wrappers) {
            if (wrapper.isVisible()) {
                visible++;
            }
        }
        // True when one panel or none is visible.
        return visible <= 1;
    }

    /**
     * "Restore": every panel visible, in the default order.
     */
    @Override
    public void clearItems() {
        List<PanelWrapper> ordered = new ArrayList<>();
        // panelNamesAlt fixes the order, and each wrapper is made visible before the list is
        // replaced.
        for (String name : panelNamesAlt) {
            PanelWrapper wrapper = findWrapper(name);
            wrapper.setVisible(true);
            ordered.add(wrapper);
        }
        wrappers.clear();
        wrappers.addAll(ordered);
        saveState();
        refreshLayout();
    }

    /**
     * "Add panel...": shows the named panel in the place of the one whose menu was used, which
     * moves down by one.
     */
    @Override
    public void replaceItem(String oldItem, String newItem) {
        // The wrapper named by oldItem is placed before the one named by newItem: with A, B, C, D,
        // an oldItem of D and a newItem of B give A, D, B, C.
        PanelWrapper added = findWrapper(oldItem);
        PanelWrapper place = findWrapper(newItem);
        if (added != null && place != null && added != place) {
            wrappers.remove(added);
            wrappers.add(wrappers.indexOf(place), added);
            added.setVisible(true);
            saveState();
            refreshLayout();
        }
    }

    @Override
    public boolean containsItem(String item) {
        PanelWrapper wrapper = findWrapper(item);
        // A hidden panel counts as absent.
        return wrapper != null && wrapper.isVisible();
    }

    @Override
    public void refresh() {
        refreshLayout();
        // The info labels are refreshed here only while autoRefresh is set; otherwise the 500 ms
        // timer does it.
        if (autoRefresh) {
            updateInfo();
        }
    }

    /**
     * Set while some panel is hidden; the info values are then refreshed with every layout as well.
     */
    @Override
    public void setAutoRefresh(boolean enabled) {
        this.autoRefresh = enabled;
    }
}
