/*
 * Lays out a heatmap chart above an optional bottom chart inside one layered pane, and keeps a
 * small toggle button for the bottom chart pinned just right of the heatmap column. initialize
 * must run first, and every other entry point that calls checkInitialized throws
 * IllegalStateException before it. The split between the two charts comes from two saved weights,
 * and updateBounds recomputes it on each layout. The mouse callbacks run a drag that moves the
 * split by hand, and while it lasts updateBounds does nothing. When a drag is released the new
 * proportion is stored as the weights. Height changes and column-model changes both move the
 * toggle button through onColumnModelChanged.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.SystemUtils;

import velox.common.Utils;
import velox.config.beans.ChartSettings;
import velox.config.beans.GlTableAndChartHolderSettings;

public class ChartsContainer extends JLayeredPane implements MouseHandler, ColumnModelListener, ComponentsHeightListener,
        StrategiesDialog.StrategyEnabledListener {

    /**
     * The toggle button's layer is numerically higher than the chart layer, so the button is
     * stacked above the chart content.
     */
    private final static Integer CHART_LAYER = Integer.valueOf(1);
    private final static Integer BUTTON_LAYER = Integer.valueOf(2);

    private CanvasChart topPanel;
    private CanvasChart bottomPanel;
    private BookmapGlPanel chartController;
    private WidgetsManager widgetsManager;
    private ScreenshotPanel contentPane;
    private TableColumnModel columnModel;

    private JButton toggleButton;

    /**
     * Only the ratio weightA/(weightA+weightB) matters in updateBounds, so these need not add up
     * to the pane height.
     */
    private double weightA;
    private double weightB;

    private boolean dragging = false;
    private ChartSettings chartSettings;
    private GlTableAndChartHolderSettings holderSettings;

    private boolean initialized = false;

    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Charts container should be initialized first");
        }
    }

    /**
     * Installs resize cursors on the heatmap's bottom edge and on the top edges of the bottom
     * chart and widgets manager, builds the toggle button and lays out the pane. It also registers
     * this container as a height, heatmap-width and detached-window listener. Each collaborator is
     * expected to implement EdgeDragHandler, and a ClassCastException from that cast is rethrown
     * with a message naming the expected interface.
     */
    public void initialize(final BookMapCanvas panel, final BookmapGlPanel chartController,
        final BookMapChart heatmapPanel, final BottomChart bottomPanel, WidgetsManager widgetsManager,
        ChartSettings chartSettings) {
        this.contentPane = new ScreenshotPanel(panel);
        this.chartController = chartController;
        this.topPanel = heatmapPanel;
        this.bottomPanel = bottomPanel;
        this.widgetsManager = widgetsManager;

        try {
            heatmapPanel.applyDragCursor(this, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
                EdgeDragHandler.Edge.BOTTOM, 0);
            bottomPanel.applyDragCursor(this, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
                EdgeDragHandler.Edge.TOP, 14);
        } catch (ClassCastException e1) {
            throw new ClassCastException("Component B should implmenet " + EdgeDragHandler.class + " to be added to "
                + ChartsContainer.class);
        }

        try {
            widgetsManager.applyDragCursor(this, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
                EdgeDragHandler.Edge.TOP, 14);
        } catch (ClassCastException e1) {
            throw new ClassCastException("Widgets manager should implmenet " + EdgeDragHandler.class);
        }

        this.chartSettings = chartSettings;
        this.holderSettings = chartSettings.getGlTableAndChartHolderSettings();

        toggleButton = new JButton();
        // The button starts hidden unless a PnL or position chart feature is on;
        // setAnyStrategyEnabled can show it later.
        toggleButton.setVisible(FeatureFlags.pnlChartEnabled || FeatureFlags.positionChartEnabled);
        toggleButton.setBackground(ColorManager.getInstance().getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"));
        toggleButton.setName("bottom_chart_visibility_controller");
        toggleButton.setPreferredSize(new Dimension(25, 19));
        // The click asks the chart controller to flip the current enabled state of the bottom
        // panel, rather than changing the panel directly.
        toggleButton.addActionListener(ev -> {
            chartController.setSecondaryVisible(!this.bottomPanel.isEnabled());
        });
        toggleButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                heatmapPanel.setCursor(Cursor.getDefaultCursor());
            };
        });

        // The flag is set before setupLayout so that any updateBounds run from here on passes
        // checkInitialized.
        initialized = true;

        setupLayout();

        chartController.setDetachedWindowListener(this);
        // A change in heatmap width moves the button to the new heatmap edge, using the last
        // column model seen.
        heatmapPanel.addHeatMapWidthListener((HeatMapWidthListener)() -> {
            onColumnModelChanged(columnModel);
        });
        // The container listens to its own height notifications, so each re-split of the charts
        // also repositions the toggle button.
        addListener(this);

        if(CalloutManager.isEnabled()) {
            CalloutManager.showCallout(13, toggleButton);
        }
    }

    private void updateToggleIcon() {
        setToggleIcon(bottomPanel.isEnabled() ?
            "resources/icons/newBookmapLAF/bottomPanel/bottom_panel_hide.png"
            : "resources/icons/newBookmapLAF/bottomPanel/bottom_panel_show.png");
    }

    /**
     * Indicators of enabled strategies can draw in the bottom chart, so its toggle is offered
     * while any strategy is enabled, as well as when a bottom chart of its own is enabled.
     */
    @Override
    public void setAnyStrategyEnabled(boolean anyEnabled) {
        toggleButton.setVisible(anyEnabled || FeatureFlags.pnlChartEnabled || FeatureFlags.positionChartEnabled);
    }

    /**
     * The normal and rollover icons come from the same file, tinted with the default and hover tab
     * colors.
     */
    private void setToggleIcon(String fileName) {
        toggleButton.setIcon(IconLoader.loadIcon(fileName,
            ColorManager.getInstance().getColor("bookmap.instrument_tab.default.color"),
            IconLoader.IconStyle.TINTED, BuildFlags.iconColor));
        toggleButton.setRolloverIcon(IconLoader.loadIcon(fileName,
            ColorManager.getInstance().getColor("bookmap.instrument_tab.hover.color"),
            IconLoader.IconStyle.TINTED, BuildFlags.iconColor));
    }

    private List<ComponentsHeightListener> listeners = new ArrayList<>();

    public void addListener(ComponentsHeightListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ComponentsHeightListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called in registration order while the list's lock is held.
     */
    public void notifyHeightChanged() {
        synchronized (listeners) {
            for (ComponentsHeightListener listener : listeners) {
                listener.onComponentsHeightChanged();
            }
        }
    }

    @Override
    public void doLayout() {
        updateBounds(true);
        super.doLayout();
    }

    /**
     * Must be called on the EDT. The change is queued as a paint task on the heatmap panel, keyed
     * by a fixed name. That task enables or disables the bottom chart, re-splits the pane and
     * persists the choice in the chart settings.
     */
    public void setBottomChartShown(final boolean isShown) {
        Utils.checkEdt();
        topPanel.getPanel().setPaintTask(ChartsContainer.class + ".setComponentBIsVisible", () -> {
            checkInitialized();
            bottomPanel.setEnabled(isShown);
            updateToggleIcon();

            updateBounds(true);
            holderSettings.setPnlAndPositionChartShown(isShown);
            SettingsManager.getInstance().saveChartSettings(chartSettings);
        });

    }

    /**
     * A null layout means component bounds come only from updateBounds and the column-model code,
     * never from a layout manager.
     */
    private void setupLayout() {
        setLayout(null);

        add(contentPane, CHART_LAYER);
        add(toggleButton, BUTTON_LAYER);

        this.weightA = holderSettings.getWeightA();
        this.weightB = holderSettings.getWeightB();

        bottomPanel.setEnabled(holderSettings.isPnlAndPositionChartShown());
        updateToggleIcon();
    }

    /**
     * Sizes the content pane to the full pane and divides the height between the charts by the
     * weights. For example, weights 600 and 200 with a height of 400 give round(400*600/800)=300
     * for the top and 100 for the bottom. The minimums of 50 and 30 apply even when the sum then
     * exceeds the height. With exact set, the work runs immediately; otherwise it is queued with
     * invokeLater.
     */
    private void updateBounds(boolean exact) {
        checkInitialized();

        // bounds are applied by the drag handler while a drag is in progress
        if (dragging) {
            return;
        }

        Runnable r = () -> {
            contentPane.setBounds(0, 0, getWidth(), getHeight());

            if (bottomPanel.isEnabled()) {
                int wordVisibleHeightA = Math.max(50, (int) Math.round(getHeight() * weightA / (weightA + weightB)));
                int wordVisibleHeightB = Math.max(30, getHeight() - wordVisibleHeightA);

                topPanel.setOffsets(0, getWidth(), wordVisibleHeightA);
                bottomPanel.setOffsets(wordVisibleHeightA, getWidth(), wordVisibleHeightB);
            } else {
                topPanel.setOffsets(0, getWidth(), getHeight());
            }
            notifyHeightChanged();
        };

        if (exact) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }

    }

    /**
     * The panels' current getBottomOffset values become the new weights and are written to the
     * settings. Because updateBounds uses only their ratio, the split keeps its proportion on
     * later resizes.
     */
    private void saveWeights() {
        checkInitialized();

        this.weightA = topPanel.getBottomOffset();
        this.weightB = bottomPanel.getBottomOffset();

        holderSettings.setWeightA(weightA);
        holderSettings.setWeightB(weightB);

        updateBounds(false);
    }

    @Override
    public void onComponentMousePressed(Component c, MouseEvent e) {
        checkInitialized();

        if (SwingUtilities.isLeftMouseButton(e)) {
            dragging = true;
        }
    }

    @Override
    public void onMousePressed(MouseEvent e) {
        checkInitialized();

        if (SwingUtilities.isLeftMouseButton(e)) {
            stopDragging(true);
        }
    }

    @Override
    public void onComponentMouseDragged(Component c, MouseEvent e) {
        checkInitialized();

        // The event is converted into this pane's coordinates, so the y value below is measured
        // from the container's top.
        onMouseDragged(SwingUtilities.convertMouseEvent(c, e, this));
    }

    @Override
    public void onMouseDragged(MouseEvent e) {
        checkInitialized();

        if (dragging) {
            // The split line sits 7 pixels above the pointer. If the top would drop below 50
            // pixels or the bottom below 30, the drag ends and the weights are left unsaved.
            // Otherwise both charts are resized later on the EDT.
            int heightTopComp = e.getY() - 7;
            int heightBottomComp = this.getHeight() - heightTopComp;

            if (heightTopComp < 50 || heightBottomComp < 30) {
                stopDragging(false);
            } else {
                SwingUtilities.invokeLater(() -> {
                    topPanel.setOffsets(0, getWidth(), heightTopComp);
                    bottomPanel.setOffsets(heightTopComp, getWidth(), heightBottomComp);
                    notifyHeightChanged();
                });
            }
        }
    }

    @Override
    public void onMouseReleased(MouseEvent e) {
        checkInitialized();

        // Synthetic releases are skipped, so only a real button release ends the drag.
        if (!(e instanceof SyntheticMouseEvent)) {
            stopDragging(true);
        }
    }

    /**
     * Ending a drag that is not in progress does nothing, so repeated stop calls are harmless.
     */
    private void stopDragging(boolean shouldSaveWeights) {
        checkInitialized();

        if (dragging) {
            dragging = false;

            if (shouldSaveWeights) {
                saveWeights();
            }
        }
    }

    public int getTopPanelHeight() {
        checkInitialized();
        return topPanel.getBottomOffset();
    }

    public int getBottomPanelHeight() {
        checkInitialized();
        return bottomPanel.getBottomOffset();
    }

    public int getBottomPanelMaxHeight() {
        checkInitialized();
        // This returns the bottom panel's top offset, which updateBounds sets to the height given
        // to the top chart.
        return bottomPanel.getTopOffset();
    }

    /**
     * Runs later on the EDT and does nothing for a null model; before the first non-null call,
     * columnModel is null, so height changes cannot move the button yet. It walks the columns from
     * left to right and adds up their widths. For a heatmap column it adds the heatmap's own width
     * instead, so shift ends at the heatmap's right edge. The 25x19 button is placed there,
     * bottom-aligned with the top chart. If several heatmap columns exist, the last one decides.
     */
    @Override
    public void onColumnModelChanged(final TableColumnModel cm) {
        SwingUtilities.invokeLater(() -> {
            if (cm == null) {
                return;
            }
            this.columnModel = cm;

            int shift = 0;

            for (int i = 0; i < cm.getColumnCount(); i++) {
                SettingsColumn tc = (SettingsColumn)cm.getColumn(i);
                if (ColumnType.valueOf(tc.getSettings().getType()) == ColumnType.HEATMAP) {
                    shift += ((BookMapChart)topPanel).getHeatmapWidth();

                    Rectangle bounds = new Rectangle(shift, topPanel.getBottomOffset() - 19, 25, 19);
                    // Bounds are only set when they actually change, which also limits the macOS
                    // canvas moves to real changes.
                    if (!toggleButton.getBounds().equals(bounds)) {
                        toggleButton.setBounds(bounds);

                        if (SystemUtils.IS_OS_MAC) {
                            chartController.getGlPainter().moveMacOsCanvasB(bounds);
                        }
                    }
                } else {
                    shift += tc.getWidth();
                }
            }
        });
    }

    @Override
    public void onComponentsHeightChanged() {
        onColumnModelChanged(columnModel);
    }
}
