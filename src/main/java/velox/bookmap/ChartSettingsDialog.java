/*
 * Lets the user edit chart display settings through checkboxes, a combo box and two spinners,
 * grouped into general, orders, data and sounds panels. The constructor stores the shared
 * ChartSettings bean and builds the controls in initComponents. It then loads most controls from
 * the bean and gives each a listener that writes the new value back, saves through SettingsManager
 * and updates the view through chartPanel, the main window's toolbar, tradingView.onColorsChanged
 * or chart.refresh. The settings field must be assigned before initComponents runs, because the
 * lines-gap spinner is built from it. setVisible re-reads the bottom-chart flag and font size on
 * each call, and applyTradingMode locks or unlocks the order boxes from outside.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

import velox.config.beans.ChartSettings;
import velox.config.beans.TradingSettings;

/**
 * Dialog for chart settings: general options, order display,
 * data display and sounds
 */
@SuppressWarnings("unused")
public class ChartSettingsDialog extends BaseDialog {

    /**
     * Main window whose toolbar gets the zoom-button visibility and whose refresh is used by
     * saveAndRepaint.
     */
    private final MainWindow chart;
    /**
     * Receives onColorsChanged after each change that goes through saveAndRefresh, which covers
     * the order and most data options.
     */
    private final BookmapApi tradingView;
    private final String[] tickLabels = new String[]{"1  ticks", "2  ticks", "3  ticks", "4  ticks", "5  ticks", "10 ticks", "20 ticks", "50 ticks", "100 ticks", "500 ticks", "1000 ticks", "5000 ticks", "10000 ticks", "<none>"};
    /**
     * Kept in ascending order, which nextTickSize depends on to return the first larger entry.
     */
    public static final int[] tickSizes = new int[]{1, 2, 3, 4, 5, 10, 20, 50, 100, 500, 1000, 5000, 10000, 1_000_000};
    /**
     * One bean shared by every listener; each listener mutates it in place and then saves the
     * whole bean, so all edits in one session accumulate in this object.
     */
    private ChartSettings settings;

    /**
     * Set as the tooltip of generalPanel in initComponents.
     */
    private final String orderTooltip = "<html>Left click for buy orders.<br>Right click for sell orders.<br>Shift+Left click for buy stop orders.<br>Shift+Right click for sell stop orders.</html>";

    public ChartSettingsDialog(
            ChartPanel chartPanel,
            MainWindow chart,
            BookmapApi tradingView,
            ChartSettings settings
    ) {
        super(chartPanel.getFrame(), true);

        // Must come before initComponents, which reads settings to build the lines-gap spinner;
        // with the field still null that call would throw a NullPointerException.
        this.settings = settings;
        this.tradingView = tradingView;
        this.chart = chart;

        // Creates every control field; all code below sets state and listeners on those fields, so
        // it has to run first.
        initComponents();

        // General

        tradeStatusBox.setSelected(settings.getTradeStatusPanelSettings().isTradeStatusPanelShown());
        // Same pattern as most boxes below: update the bean, save it, then apply the value to the
        // live view.
        tradeStatusBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTradeStatusPanelSettings().setTradeStatusPanelShown(tradeStatusBox.isSelected());
                SettingsManager.getInstance().saveChartSettings(settings);
                chartPanel.setTradeStatusShown(tradeStatusBox.isSelected());
            }
        });

        // Enabled when either feature flag is set, but the click handler below still checks the
        // restriction before letting a tick through.
        bottomChartBox.setEnabled(FeatureFlags.allowBottomPanel || FeatureFlags.bottomChartPreviewEnabled);
        bottomChartBox.setSelected(settings.getGlTableAndChartHolderSettings().isPnlAndPositionChartShown());
        bottomChartBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only a new tick is checked: if TimerFactory.isRestricted reports true for
                // allowBottomPanel, the tick is reverted and chartPanel is left as it was.
                // Unticking always reaches the else branch.
                if (bottomChartBox.isSelected() && TimerFactory.isRestricted(FeatureFlags.allowBottomPanel)) {
                    bottomChartBox.setSelected(false);
                } else {
                    chartPanel.setCrosshairShown(bottomChartBox.isSelected());
                }
            }
        });
        bottomChartBox.setVisible(true);
        // Applies the stored bottom-chart flag to chartPanel once at construction, so the panel
        // matches the box before the user touches it.
        chartPanel.setCrosshairShown(settings.getGlTableAndChartHolderSettings().isPnlAndPositionChartShown());

        zoomButtonsBox.setSelected(settings.getToolbarSettings().isShowZoomButtons());
        zoomButtonsBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getToolbarSettings().setShowZoomButtons(zoomButtonsBox.isSelected());
                SettingsManager.getInstance().saveChartSettings(settings);
                chart.getToolbar().setZoomButtonsVisible(zoomButtonsBox.isSelected());
            }
        });
        // HTML tooltip so the text can break over two lines.
        zoomButtonsBox.setToolTipText("<html>Using mouse wheel is recommended instead.<br/>Helpful in case you don't have a (working) mouse wheel.</html>");
        zoomButtonsBox.setVisible(true);

        // Orders

        selectAllBox.setSelected(settings.getTrading().isShowAllOrdersConsiderIsEnabled());
        // Select all / none drives the five order boxes together and stores the flags in one pass
        // instead of relying on each box's own listener.
        selectAllBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                boolean selected = selectAllBox.isSelected();

                // setSelected does not fire ActionEvents, so the individual box listeners do not
                // run here; saveOrderSettings at the end writes their values instead.
                workingOrdersBox.setSelected(selected);
                cancelledOrdersBox.setSelected(selected);
                executedOrdersBox.setSelected(selected);
                executionsBox.setSelected(selected);
                // Selecting all locks executions; deselecting re-enables it here, and
                // updateExecutionsEnabled inside saveOrderSettings then ties it to
                // executedOrdersBox.isEnabled().
                executionsBox.setEnabled(!selected);
                ordersQueueBox.setSelected(selected);
                // Written directly because saveOrderSettings stores only the cancelled, executed,
                // executions and working flags, not the queue flag.
                settings.getTrading().setOrdersQueue(selected);

                settings.getTrading().setShowAllOrders(selected);

                saveOrderSettings();
            }
        });

        cancelledOrdersBox.setSelected(settings.getTrading().isCancelledOrders());
        // The four plain order boxes all route through saveOrderSettings, which rewrites all four
        // flags together rather than only the one clicked.
        cancelledOrdersBox.addActionListener(e -> this.saveOrderSettings());

        executedOrdersBox.setSelected(settings.getTrading().isExecutedOrdersConsiderIsEnabled());
        executedOrdersBox.addActionListener(e -> this.saveOrderSettings());

        executionsBox.setSelected(settings.getTrading().isExecutionsConsiderIsEnabled());
        executionsBox.addActionListener(e -> this.saveOrderSettings());

        workingOrdersBox.setSelected(settings.getTrading().isWorkingOrdersConsiderIsEnabled());
        workingOrdersBox.addActionListener(e -> this.saveOrderSettings());

        ordersQueueBox.setSelected(settings.getTrading().isOrdersQueue());
        // Orders queue is stored on its own and skips the executions lock logic.
        ordersQueueBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setOrdersQueue(ordersQueueBox.isSelected());
                saveAndRefresh();
            }
        });

        // Data

        aggregateTradeBox.setSelected(settings.getTrading().isAggregateLastTrade());
        aggregateTradeBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setAggregateLastTrade(aggregateTradeBox.isSelected());
                saveAndRefresh();
            }
        });

        // The bean stores the combo index, not a tick count; JComboBox.setSelectedIndex throws
        // IllegalArgumentException for an index below -1 or at or above 14, the number of entries.
        priceDisplayCombo.setSelectedIndex(settings.getTrading().getPriceDisplay());
        priceDisplayCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the position in tickLabels; tickSizes at the same position gives the
                // numeric size.
                settings.getTrading().setPriceDisplay(priceDisplayCombo.getSelectedIndex());
                saveAndRefresh();
            }
        });

        hideSizeBackgroundBox.setSelected(settings.getTrading().isHideOrderSizeBackground());
        hideSizeBackgroundBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setHideOrderSizeBackground(hideSizeBackgroundBox.isSelected());
                saveAndRefresh();
            }
        });

        splitVolumesBox.setSelected(settings.getTrading().isSeparateVolumes());
        splitVolumesBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setSeparateVolumes(splitVolumesBox.isSelected());
                saveAndRefresh();
            }
        });

        staticTimelineBox.setSelected(settings.getTimeLine().isStaticTimeLine());
        // Unlike the neighbouring boxes, this one ends in saveAndRepaint, so the main window is
        // refreshed instead of tradingView being told colours changed.
        staticTimelineBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTimeLine().setStaticTimeLine(staticTimelineBox.isSelected());
                SettingsManager.getInstance().saveChartSettings(settings);
                saveAndRepaint();
            }
        });

        verticalGridBox.setSelected(settings.getTrading().isShowVerticalGridLines());
        verticalGridBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setShowVerticalGridLines(verticalGridBox.isSelected());
                saveAndRefresh();
            }
        });

        horizontalGridBox.setSelected(settings.getTrading().isShowHorizontalGridLines());
        horizontalGridBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setShowHorizontalGridLines(horizontalGridBox.isSelected());
                saveAndRefresh();
            }
        });

        // Sound

        soundBox.setSelected(settings.getTrading().isEnableSound());
        // Only saved; no view is notified of the change.
        soundBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.getTrading().setEnableSound(soundBox.isSelected());
                SettingsManager.getInstance().saveChartSettings(settings);
            }
        });

        // Goes through the overridden setVisible, so the bottom-chart box and font spinner are
        // resynced from settings even while hiding.
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // Runs on every value change; the Integer cast holds because the spinner's
        // SpinnerNumberModel was built from int values.
        linesGapSpinner.addChangeListener(e -> {
            settings.getBookmapBottomPanelSettings().setHorizontalLinesGap((Integer) linesGapSpinner.getValue());
            SettingsManager.getInstance().saveChartSettings(settings);
            // Changing the gap also shows the bottom chart when its box is enabled; setSelected
            // here ticks the box without running its ActionListener.
            if (bottomChartBox.isEnabled()) {
                chartPanel.setCrosshairShown(true);
                bottomChartBox.setSelected(true);
            }
        });

        fontSizeSpinner.addChangeListener(e -> {
            // The font size goes into the general settings held by SettingsManager, followed by
            // the same saveChartSettings call the other listeners use.
            SettingsManager.getInstance().getGeneralSettings().getFontSettings().setFontSize((Integer) fontSizeSpinner.getValue());
            SettingsManager.getInstance().saveChartSettings(settings);
        });

        // Packs after the constructor has set every initial value, then refreshOrderState saves
        // the bean and applies the executions lock to the loaded order state.
        this.pack();
        this.refreshOrderState();
        this.setResizable(false);
    }

    /**
     * Calls updateExecutionsEnabled first so the executions flag read below already reflects the
     * lock; for example executed ticked and executions unticked becomes executions ticked, so
     * setExecutions(true) is stored.
     */
    private void saveOrderSettings() {
        this.updateExecutionsEnabled();
        settings.getTrading().setCancelledOrders(cancelledOrdersBox.isSelected());
        settings.getTrading().setExecutedOrders(executedOrdersBox.isSelected());
        settings.getTrading().setExecutions(executionsBox.isSelected());
        settings.getTrading().setWorkingOrders(workingOrdersBox.isSelected());
        saveAndRefresh();
    }

    @Override
    public void setVisible(boolean b) {
        // Every show or hide reloads these two controls from stored settings, so values changed
        // elsewhere since the last opening are displayed.
        bottomChartBox.setSelected(settings.getGlTableAndChartHolderSettings().isPnlAndPositionChartShown());
        // The stored font size goes through TimerFactory.clamp with the spinner's own limits 8 and
        // 23 before being set.
        fontSizeSpinner.setValue(TimerFactory.clamp(SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize(), 8, 23));
        super.setVisible(b);
    }

    /**
     * Persist first, then tell tradingView to redraw with the new settings.
     */
    private void saveAndRefresh() {
        SettingsManager.getInstance().saveChartSettings(settings);
        tradingView.onColorsChanged();
    }

    /**
     * Same save, but the repaint goes through the main window's refresh.
     */
    private void saveAndRepaint() {
        SettingsManager.getInstance().saveChartSettings(settings);
        chart.refresh();
    }

    /**
     * Rule: while executed orders are shown, executions are forced on and the box is locked.
     * Unticking executed orders unlocks it (unless trading mode has locked the order boxes) but
     * leaves it ticked.
     */
    private void updateExecutionsEnabled() {
        if (executedOrdersBox.isSelected()) {
            executionsBox.setSelected(true);
            executionsBox.setEnabled(false);
        } else {
            // Example: after applyTradingMode disables executedOrdersBox, unticking executed
            // orders leaves executions disabled as well.
            executionsBox.setEnabled(executedOrdersBox.isEnabled());
        }
    }

    /**
     * Called once at the end of the constructor.
     */
    private void refreshOrderState() {
        SettingsManager.getInstance().saveChartSettings(settings);
        updateExecutionsEnabled();
    }

    public void clickBottomChart(boolean selected) {
        // doClick toggles the box and runs its ActionListeners as a user click would, including
        // the feature check, so it is only used when the box differs from the requested state.
        if (bottomChartBox.isSelected() != selected) {
            // A press time of 0 ms makes the simulated click immediate.
            bottomChartBox.doClick(0);
        }
    }

    /**
     * Returns the first entry strictly larger than tickSize: 7 gives 10, 10 gives 20, 0 or any
     * negative value gives 1. At or above 1_000_000 nothing is larger, so the last entry,
     * 1_000_000, is returned.
     */
    public static int nextTickSize(int tickSize) {
        for (int size : tickSizes) {
            if (size > tickSize) {
                return size;
            }
        }
        return tickSizes[tickSizes.length - 1];
    }

    /**
     * Only ever turns the box off; true leaves it unchanged. setSelected fires no ActionEvent, so
     * the bean is neither changed nor saved here.
     */
    public void updateSoundsEnabled(boolean enableSound) {
        if (!enableSound) {
            soundBox.setSelected(false);
        }
    }

    /**
     * Locks the select-all, working, executed and executions boxes while any trading mode is
     * active; the cancelled and queue boxes stay editable.
     */
    public void applyTradingMode(TradingSettings.TradingMode tradingMode) {
        boolean isAnyTradingModeSelected = tradingMode.isAnyTradingEnabled();

        selectAllBox.setEnabled(!isAnyTradingModeSelected);
        workingOrdersBox.setEnabled(!isAnyTradingModeSelected);
        executedOrdersBox.setEnabled(!isAnyTradingModeSelected);
        executionsBox.setEnabled(!isAnyTradingModeSelected);

        // The mode is stored before the boxes are re-read, so the four getters below return their
        // values under the new mode.
        settings.getTrading().setTradingMode(tradingMode);

        selectAllBox.setSelected(settings.getTrading().isShowAllOrdersConsiderIsEnabled());
        workingOrdersBox.setSelected(settings.getTrading().isWorkingOrdersConsiderIsEnabled());
        executedOrdersBox.setSelected(settings.getTrading().isExecutedOrdersConsiderIsEnabled());
        executionsBox.setSelected(settings.getTrading().isExecutionsConsiderIsEnabled());

        // Runs after the re-read so the executions lock is applied on top of the new values; for
        // example with trading on, executedOrdersBox is disabled, so executions stays disabled
        // whether or not executed is ticked.
        updateExecutionsEnabled();
        saveAndRefresh();
    }

    /**
     * Holds the two separators made in initComponents so their widths can be set once the content
     * pane has a size.
     */
    private List<JSeparator> separators = new ArrayList<>();
    private JSeparator createSeparator() {
        final JSeparator s = new JSeparator();
        // Placeholder width 10 until updateSeparatorSizes widens it.
        s.setPreferredSize(new Dimension(10, 1));
        separators.add(s);
        return s;
    }
    private void updateSeparatorSizes() {
        for (final JSeparator sep : separators) {
            // Uses the current content pane width, so it gives a useful width only after a pack
            // has laid the pane out.
            sep.setPreferredSize(new Dimension(this.getContentPane().getWidth(), 1));
        }
    }

    private javax.swing.JButton closeButton;
    private javax.swing.JCheckBox cancelledOrdersBox;
    private javax.swing.JCheckBox tradeStatusBox;
    private javax.swing.JCheckBox bottomChartBox;
    private javax.swing.JCheckBox zoomButtonsBox;
    private javax.swing.JCheckBox soundBox;
    private javax.swing.JCheckBox executedOrdersBox;
    private javax.swing.JCheckBox executionsBox;
    private javax.swing.JCheckBox selectAllBox;
    private javax.swing.JCheckBox workingOrdersBox;
    private javax.swing.JCheckBox ordersQueueBox;
    private javax.swing.JCheckBox aggregateTradeBox;
    private javax.swing.JLabel priceDisplayLabel;
    private javax.swing.JComboBox<String> priceDisplayCombo;
    private javax.swing.JCheckBox hideSizeBackgroundBox;
    private javax.swing.JCheckBox splitVolumesBox;
    private javax.swing.JCheckBox staticTimelineBox;
    private javax.swing.JCheckBox verticalGridBox;
    private javax.swing.JCheckBox horizontalGridBox;
    private javax.swing.JSpinner linesGapSpinner;
    private javax.swing.JSpinner fontSizeSpinner;
    private javax.swing.JPanel ordersPanel;
    private javax.swing.JPanel dataPanel;
    private javax.swing.JPanel soundsPanel;
    private javax.swing.JPanel generalPanel;

    /**
     * Scratch constraints reused across initComponents; each placement assigns a fresh instance,
     * so no setting carries over from the previous component.
     */
    private GridBagConstraints c;
    private void initComponents() {

        ordersPanel = new javax.swing.JPanel();
        selectAllBox = new javax.swing.JCheckBox();
        executedOrdersBox = new javax.swing.JCheckBox();
        cancelledOrdersBox = new javax.swing.JCheckBox();
        executionsBox = new javax.swing.JCheckBox();
        workingOrdersBox = new javax.swing.JCheckBox();
        ordersQueueBox = new javax.swing.JCheckBox();
        aggregateTradeBox = new javax.swing.JCheckBox();
        dataPanel = new javax.swing.JPanel();
        hideSizeBackgroundBox = new javax.swing.JCheckBox();
        splitVolumesBox = new javax.swing.JCheckBox();
        staticTimelineBox = new javax.swing.JCheckBox();
        verticalGridBox = new javax.swing.JCheckBox();
        horizontalGridBox = new javax.swing.JCheckBox();
        generalPanel = new javax.swing.JPanel();
        generalPanel.setToolTipText(orderTooltip);
        tradeStatusBox = new javax.swing.JCheckBox();
        bottomChartBox = new javax.swing.JCheckBox();
        zoomButtonsBox = new javax.swing.JCheckBox();
        closeButton = new javax.swing.JButton();
        soundsPanel = new javax.swing.JPanel();
        soundBox = new javax.swing.JCheckBox();

        tradeStatusBox.setText("Show Trade Status Panel");
        bottomChartBox.setText("Show bottom chart");
        bottomChartBox.setName("check_box_show_bottom_chart");
        zoomButtonsBox.setText("Show zoom buttons");
        zoomButtonsBox.setName("check_box_show_zoom_buttons");

        selectAllBox.setText("Select all / none");
        executedOrdersBox.setText("Executed orders");
        cancelledOrdersBox.setText("Cancelled orders");
        executionsBox.setText("Executions");
        workingOrdersBox.setText("Working orders");
        ordersQueueBox.setText("Orders queue");
        ordersQueueBox.setToolTipText("Pessimistic approximation for FIFO matching");
        aggregateTradeBox.setText("<html>Aggregate last<br/>trade</html>");

        hideSizeBackgroundBox.setText("<html>Hide order size<br/>background</html>");
        splitVolumesBox.setText("Split volume bars");
        staticTimelineBox.setText("Static timeline");
        verticalGridBox.setText("<html>Show vertical<br/>grid lines</html>");
        horizontalGridBox.setText("<html>Show horizontal<br/>grid lines</html>");

        // insets pads checkboxes on all sides; horizontalInsets pads only above and below, for the
        // separators.
        Insets insets = new Insets(10, 10, 10, 10);
        Insets horizontalInsets = new Insets(10, 0, 10, 0);

        // Order panel

        ordersPanel.setBorder(new TitledLineBorder("Orders display"));
        ordersPanel.setLayout(new GridBagLayout());

        Component[] orders = {
            selectAllBox,
            workingOrdersBox,
            executedOrdersBox,
            cancelledOrdersBox,
            executionsBox,
            ordersQueueBox
        };

        // Lays the six order boxes out two per row: even indexes go in column 0 with 27 px extra
        // width, odd ones in column 1. For example i = 3 (cancelled orders) lands at gridx 1,
        // gridy 1.
        for (int i = 0; i < orders.length; i++) {
            c = new GridBagConstraints();
            if (i % 2 == 0) {
                c.gridx = 0;
                c.ipadx = 27;
            }
            else {
                c.gridx = 1;
            }

            c.weightx = 1;
            c.gridy = i / 2;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = insets;

            ordersPanel.add(orders[i], c);
        }

        // Data panel

        dataPanel.setBorder(new TitledLineBorder("Data display"));
        dataPanel.setLayout(new GridBagLayout());
        // Row counter shared by the label rows, the separator and the checkbox grid below so each
        // block starts beneath the last.
        int r = 0;
        {
            priceDisplayLabel = new javax.swing.JLabel("Price display");
            c = new GridBagConstraints();
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy = r;
            c.insets = new Insets(0, 10, 5, 10);
            dataPanel.add(priceDisplayLabel, c);

            // Entries come from tickLabels, so combo indexes match tickSizes positions.
            priceDisplayCombo = new JComboBox<>(tickLabels);
            c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.gridy = r;
            c.insets = new Insets(0, 10, 5, 10);
            dataPanel.add(priceDisplayCombo, c);
            r++;
        }

        {
            javax.swing.JLabel horizontalLinesGapLabel = new javax.swing.JLabel("Horizontal lines gap (px): ");
            c = new GridBagConstraints();
            c.insets = new java.awt.Insets(0, 10, 5, 10);
            c.fill = java.awt.GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = r;
            dataPanel.add(horizontalLinesGapLabel, c);

            // Range 12 to 80 in steps of 1; the stored gap is clamped first because
            // SpinnerNumberModel throws IllegalArgumentException when the initial value lies
            // outside minimum..maximum.
            linesGapSpinner = new javax.swing.JSpinner(
                new SpinnerNumberModel(
                    TimerFactory.clamp(settings.getBookmapBottomPanelSettings().getHorizontalLinesGap().intValue(), 12, 80),
                    12,
                    80,
                    1
                )
            );

            c = new GridBagConstraints();
            c.insets = new Insets(0, 10, 5, 10);
            c.fill = java.awt.GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.gridy = r;
            dataPanel.add(linesGapSpinner, c);
            r++;

            // Editable only when allowBottomPanel is set, and only then does it get the tooltip.
            linesGapSpinner.setEnabled(FeatureFlags.allowBottomPanel);
            if (linesGapSpinner.isEnabled()) {
                linesGapSpinner.setToolTipText("<html>Distance between adjacent lines in the bottom chart<br>Will be ignored if less than font size</html>");
            }
        }
        {
            javax.swing.JLabel fontSizeLabel = new javax.swing.JLabel("Font size:");
            c = new GridBagConstraints();
            c.insets = new Insets(0, 10, 5, 10);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0;
            c.gridy = r;
            dataPanel.add(fontSizeLabel, c);

            // Same construction as the gap spinner with the range 8 to 23; clamping keeps an
            // out-of-range stored size from making the model constructor throw.
            fontSizeSpinner = new javax.swing.JSpinner(
                    new SpinnerNumberModel(
                            TimerFactory.clamp(SettingsManager.getInstance().getGeneralSettings().getFontSettings().getFontSize(), 8, 23),
                            8,
                            23,
                            1
                    )
            );

            c = new GridBagConstraints();
            c.insets = new Insets(0, 10, 5, 10);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 1;
            c.gridy = r;
            dataPanel.add(fontSizeSpinner, c);

            r++;
        }

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = r;
        // Spans both columns so the line runs across the whole panel.
        c.gridwidth = 2;
        c.insets = horizontalInsets;
        dataPanel.add(createSeparator(), c);
        r++;

        Component[] data = {
            hideSizeBackgroundBox,
            aggregateTradeBox,
            staticTimelineBox,
            verticalGridBox,
            horizontalGridBox
        };

        // Places the five data boxes two per row from row r on; for example i = 4 lands at gridx
        // 0, gridy r + 2, and left-column boxes get 10 px extra width.
        for (int i = 0; i < data.length; i++) {
            c = new GridBagConstraints();
            if (i % 2 == 0) {
                c.gridx = 0;
                c.ipadx = 10;
            }
            else {
                c.gridx = 1;
            }

            c.weightx = 1;
            c.gridy = i / 2 + r;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = insets;

            dataPanel.add(data[i], c);
        }

        // Sound

        closeButton.setText("Close");
        soundBox.setText("Enable sounds (on trades)");
        soundsPanel.setBorder(new TitledLineBorder("Sounds"));
        soundsPanel.setLayout(new GridBagLayout());

        Component[] soundsSettings = {
                soundBox,
                createSeparator(),
                closeButton
        };

        // Stacks the sound box, a separator and the close button in one column.
        for (int i = 0; i < soundsSettings.length; i++) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.gridy = i;
            // Separators get vertical-only padding and baseline anchoring; other components are
            // left-aligned with full padding.
            if (soundsSettings[i] instanceof javax.swing.JSeparator) {
                c.insets = horizontalInsets;
                c.anchor = GridBagConstraints.BASELINE;
            }
            else {
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = insets;
            }
            soundsPanel.add(soundsSettings[i], c);
        }

        // General

        generalPanel.setBorder(new TitledLineBorder("General configuration"));
        generalPanel.setLayout(new GridBagLayout());

        {
            int i = 0;

            Component[] generalBoxes = new Component[]{
                    tradeStatusBox,
                    bottomChartBox,
                    zoomButtonsBox
            };

            // One row per general box, rows 0 to 2, all left-aligned in a single column.
            for (Component generalBox : generalBoxes) {
                c = new GridBagConstraints();
                c.gridx = 0;
                c.weightx = 1;
                c.gridy = i;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = insets;
                generalPanel.add(generalBox, c);

                i++;
            }
        }

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Every panel stretches to the full dialog width; the trailing sequential group adds only
        // gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(generalPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(ordersPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(dataPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(soundsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 20, Short.MAX_VALUE)
                .addContainerGap()
            )
        );
        // Stacks the four panels top to bottom at their preferred heights with related gaps, and
        // the final container gap absorbs extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(generalPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ordersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(dataPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(soundsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );
        soundsPanel.getAccessibleContext().setAccessibleName("Sound");

        // Packs before sizing the separators so the content pane already has a width; the
        // constructor packs again once all values are set.
        pack();
        updateSeparatorSizes();
    }
}
