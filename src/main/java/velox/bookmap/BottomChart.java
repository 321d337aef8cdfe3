/*
 * Draws the BOTTOM indicator lines in a pane under the main chart, driven one frame at a time by
 * updateFrame. Each frame reads the window and viewport that the main chart published in the hub,
 * lays the line canvas out again when the height or layout changed, and builds a new indicator
 * model through xAxis when the start time, the time per pixel or the reload flag changed.
 * registerIndicator and unregisterIndicator only queue an action and update the name map under the
 * customIndicators lock. addIndicator and removeIndicator make or dispose the painter layers and
 * set reloadNeeded, so the next frame loads a model that covers them. paintIndicator scales every
 * visible line against one shared value range.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import velox.api.layer1.common.Log;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.common.MutablePair;
import velox.config.beans.BookmapBottomPanelSettings;
import velox.config.beans.ChartSettings;

/**
 * The pane under the heatmap that draws the BOTTOM indicators. Its time axis follows the view
 * state the main chart publishes in the hub, and every line is scaled to the range of the values
 * in view.
 */
public class BottomChart extends CanvasChart {
    /**
     * Passed to getOrCreateModel, so the model covers only indicators whose graph type is BOTTOM.
     */
    private static final GraphTypeFilter bottomGraphFilter = new GraphTypeFilter() {
        @Override
        public boolean accepts(Layer1ApiUserMessageModifyIndicator.GraphType graphType) {
            return graphType == Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM;
        }
    };

    private final ColorManager colors = ColorManager.getInstance();
    /**
     * Add-on range calculators keyed by alias; they are written only under this map's own lock.
     */
    private final Map<String, Layer1PriceAxisRangeCalculatable> rangeCalculators = new HashMap<>();
    private SubpixelContainerApi linesCanvas;
    /**
     * startTime and timePerPixel record the window the current model was built for; timePerPixel
     * starts at 1 so it is never zero.
     */
    private long startTime;
    private long timePerPixel = 1L;
    private int height;
    /**
     * Volatile so that a reload() from another thread is seen by the frame loop; it starts true,
     * so the first usable frame loads a model.
     */
    private volatile boolean reloadNeeded = true;

    public BottomChart(BookMapCanvas panel, ChartsHub intervals, BookmapApi dataProvider, InstrumentTracker chartContext,
            ChartSettings settings, CrosshairLink plugins, InfoPanel layout, SettingsNavigator chartMenuManager) {
        super(panel, chartContext, intervals, dataProvider, plugins, layout, settings);
        // Registers the pane with the hub as soon as it is built.
        intervals.setBottomChart(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The container exists only after initialize, so updateFrame returns early until then
        // because of its null check.
        linesCanvas = getPanelModel().createSubpixelContainerLayer();
        addItemWithOrder(linesCanvas, Layer1ApiUserMessageModifyIndicator.a.d);
        repaintLayers();
    }

    @Override
    public void updateFrame(Semaphore drawSemaphore) throws InterruptedException {
        super.updateFrame(drawSemaphore);
        if (!isAttachedAndEnabled() || paused || linesCanvas == null || !intervals.isMainChartReady()) {
            return;
        }
        // The main chart publishes its window after each frame: offset is its start time and
        // scale its end time.
        ChartsHub.ViewState view = intervals.getViewState();
        PixelRange viewport = intervals.getViewport();
        int width = viewport.getLength();
        int newHeight = getAvailableHeight();
        // A window whose end is not after its start, or a pane with no width or height, cannot map
        // time to columns, so the frame is skipped before any division by width or any resize to
        // zero.
        if (view.scale <= view.offset || width <= 0 || newHeight <= 0) {
            return;
        }
        // The canvas moves and resizes only when the layout was invalidated or the height changed,
        // and every such change forces a redraw.
        if (needsLayout || newHeight != height) {
            height = newHeight;
            linesCanvas.move(viewport.getStart(), getTopOffset());
            linesCanvas.resize(width, height);
            needsLayout = false;
            needsRedraw = true;
        }
        // Time per column, at least 1. For example, offset 0, scale 10000 and width 400 give 25; a
        // window 300 wide over 400 columns gives 0, which is raised to 1.
        long step = Math.max(1L, (view.scale - view.offset) / width);
        // A shifted window, a new zoom or a forced reload all need a new model, because the model
        // is built for exactly this start and step.
        if (reloadNeeded || view.offset != startTime || step != timePerPixel) {
            reloadNeeded = false;
            startTime = view.offset;
            timePerPixel = step;
            // The request is marked live when the main chart's time is still before the end of its
            // window.
            loadModel(width, view.time < view.scale);
            needsRedraw = true;
        }
        // There is still no model if every load so far failed or returned null.
        if (indicatorStorage == null) {
            return;
        }
        // checkIndicators repaints the layers itself when an indicator changed.
        changed = false;
        checkIndicators(true);
        if (needsRedraw && !changed) {
            repaintLayers();
        }
        needsRedraw = false;
        refreshIndicatorVisibility();
        updateIndicatorValues(height, true);
    }

    /**
     * Holds the customIndicators lock so that the indicator map in the request cannot change while
     * the model is built. A null model keeps the previous one. After a BookmapStateException the
     * old model also stays, and since reloadNeeded is already cleared, no new load is tried until
     * the window changes or a reload is asked for.
     */
    private void loadModel(int columns, boolean live) {
        synchronized (customIndicators) {
            try {
                PnlIndicatorManager model = xAxis.getOrCreateModel(bottomGraphFilter, new ModelRequest(startTime, timePerPixel,
                        dataProvider.getCurrentTime(), columns, live, customIndicators), dataProvider.getCurrentTime());
                if (model != null) {
                    indicatorStorage = model;
                }
            } catch (BookmapStateException e) {
                Log.info("Tree exception " + e + ", OK if during instrument removal");
            }
        }
    }

    /**
     * Queues a BOTTOM indicator; its layer is made on the next frame.
     */
    public void registerIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        // The same lock as loadModel, so a model is never built while the indicator map is half
        // updated.
        synchronized (customIndicators) {
            pendingIndicatorActions.add(new MutablePair<>("a.", indicator));
            customIndicators.put(indicator.fullName, indicator);
        }
    }

    public void unregisterIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        synchronized (customIndicators) {
            // A name that is not registered still queues a removal action.
            pendingIndicatorActions.add(new MutablePair<>("r.", indicator));
            customIndicators.remove(indicator.fullName);
        }
    }

    @Override
    protected void addIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        // Each indicator gets its own line layer, wrapped by a painter that takes the indicator's
        // main and right line widths and dash patterns.
        ObservedPainter painter = new ObservedPainter(getPanelModel().createLineLayer());
        IndicatorLineStyle style = indicator.indicatorLineStyle;
        painter.setLineWidth(style.mainLineWidth, style.rightLineWidth);
        painter.setLineStyle(style.mainLineStyleMask, style.mainLineStyleMultiplier, style.rightLineStyleMask,
                style.rightLineStyleMultiplier);
        indicatorCaches.put(indicator.fullName, painter);
        // The layer is stacked within the canvas by the indicator's render priority.
        linesCanvas.addLayer(painter.getWrapped(), indicator.graphLayerRenderPriority);
        // A new indicator needs a new model so its data is loaded.
        reloadNeeded = true;
        changed = true;
    }

    @Override
    protected void removeIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        // An unknown name is ignored here, but the model is still reloaded.
        DataSeries series = indicatorCaches.remove(indicator.fullName);
        if (series != null) {
            linesCanvas.removeAndDisposeLayer(((ObservedPainter) series).getWrapped());
            series.setVisible(false);
        }
        reloadNeeded = true;
    }

    @Override
    protected void onIndicatorChanged(String name, IndicatorData data) {
        // The display buffer is emptied (validCount 0) under its lock, and the painter is reset to
        // the current pane height.
        data.setPendingReset(false, data.display);
        synchronized (data.lock) {
            data.display.hasData = true;
            data.display.validCount = 0;
        }
        DataSeries series = indicatorCaches.get(name);
        if (series != null) {
            series.reset(height);
        }
    }

    /**
     * Every frame redraws each line in full, because a new value can change the range all lines
     * are scaled to. The range is that of the valid values of the visible lines.
     */
    @Override
    void paintIndicator(String name, IndicatorData data, int rows, int from, int validCount, int shift) {
        DataSeries series = indicatorCaches.get(name);
        if (series == null) {
            return;
        }
        double[] values;
        synchronized (data.lock) {
            // Copied under the lock so that scaling and drawing run without holding it; the count
            // is capped at the array length.
            values = Arrays.copyOf(data.display.values, Math.min(validCount, data.display.values.length));
        }
        // The range spans all visible lines, not just this one, so every line uses the same
        // vertical scale.
        IndicatorStats range = getVisibleRange();
        double span = range.max - range.min;
        double[] scaled = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // A flat range puts the line in the middle.
            scaled[i] = Double.isNaN(values[i]) ? Double.NaN
                    : span > 0 ? (values[i] - range.min) / span * (rows - 1) : (rows - 1) / 2.0;
        }
        // The painter is cleared before the whole series is added again.
        series.reset(rows);
        series.addData(scaled);
    }

    /**
     * Walks every indicator in the model, skipping those with no painter or a hidden one, and adds
     * each non-NaN value among the first validCount values to the range.
     */
    private IndicatorStats getVisibleRange() {
        IndicatorStats range = new IndicatorStats();
        for (Map.Entry<String, IndicatorData> entry : indicatorStorage.indicators.entrySet()) {
            DataSeries series = indicatorCaches.get(entry.getKey());
            if (series == null || !series.isVisible()) {
                continue;
            }
            IndicatorData data = entry.getValue();
            synchronized (data.lock) {
                for (int i = 0; i < data.display.validCount && i < data.display.values.length; i++) {
                    if (!Double.isNaN(data.display.values[i])) {
                        range.add(data.display.values[i]);
                    }
                }
            }
        }
        return range;
    }

    @Override
    protected void repaintLayers() {
        setBackground(colors.getColor("bookmap.TIME_AXIS_BACKGROUND_COLOR"));
        synchronized (customIndicators) {
            for (Map.Entry<String, DataSeries> entry : indicatorCaches.entrySet()) {
                Layer1ApiUserMessageModifyIndicator indicator = customIndicators.get(entry.getKey());
                if (indicator == null) {
                    continue;
                }
                // An indicator with its own colour interface takes its main and label colours from
                // it for this instrument alias; the others read ColorManager and fall back to the
                // scheme's defaults.
                if (indicator.colorInterface != null) {
                    entry.getValue().setColor(indicator.colorInterface.getColor(instrumentAlias,
                            indicator.indicatorColorScheme.getMainColorName()));
                    for (IndicatorColorScheme.ColorDescription description : indicator.indicatorColorScheme.getColors()) {
                        entry.getValue().setLabelColor(description.name,
                                indicator.colorInterface.getColor(instrumentAlias, description.name));
                    }
                    continue;
                }
                entry.getValue().setColor(colors.getColorOrDefault(indicator.indicatorColorScheme.getMainColorName(),
                        indicator.indicatorColorScheme.getDefaultColor()));
                for (IndicatorColorScheme.ColorDescription description : indicator.indicatorColorScheme.getColors()) {
                    entry.getValue().setLabelColor(description.name, colors.getColorOrDefault(description.name, description.defaultColor));
                }
            }
        }
    }

    @Override
    protected long getTimeForIndex(int x) {
        // Maps a column to time; for example, start 1000 and 50 per pixel give 1200 at column 4.
        return startTime + timePerPixel * x;
    }

    /**
     * Visibility comes from the bottom panel settings; settings for names without a painter are
     * ignored.
     */
    public void refreshIndicatorVisibility() {
        for (BookmapBottomPanelSettings.IndicatorSettings indicatorSettings : settings.getBookmapBottomPanelSettings()
                .getIndicatorSettingsList()) {
            DataSeries series = indicatorCaches.get(indicatorSettings.fullName);
            if (series != null) {
                series.setVisible(indicatorSettings.graphIsVisible);
            }
        }
    }

    /**
     * Registers or drops the price axis range calculator of an add-on, by its name.
     */
    public void setPriceRangeCalculator(boolean add, String alias, Layer1PriceAxisRangeCalculatable calculator) {
        synchronized (rangeCalculators) {
            if (add) {
                rangeCalculators.put(alias, calculator);
            } else {
                rangeCalculators.remove(alias);
            }
        }
        // Any change to the calculators lays the pane out again and redraws it.
        refresh();
    }

    /**
     * Lays the pane out again and redraws it with the range taken anew.
     */
    public void refresh() {
        invalidateLayout();
        needsRedraw = true;
    }

    public void refreshPanel() {
        refreshIndicatorVisibility();
        refresh();
    }

    public void requestRepaint() {
        needsRedraw = true;
    }

    /**
     * The indicator model is built again on the next frame.
     */
    public void reload() {
        // Only sets the flag; the model is rebuilt by the next frame that passes the checks at the
        // top of updateFrame.
        reloadNeeded = true;
    }
}
