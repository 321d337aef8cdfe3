package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyScreenSpacePainter.ScreenSpacePainter;

/**
 * The screen-space painters of one instrument. Each painter an add-on registers gets a canvas of
 * its own, kept here by the painter's full name, where the chart finds the shapes to draw.
 */
public class OnlineCalculatorsManager extends CanvasRegistry {

    private final String alias;

    private final Map<String, ScreenSpacePainter> painters = new HashMap<>();

    public OnlineCalculatorsManager(String alias, DataProvider dataProvider) {
        this.alias = alias;
    }

    /**
     * A painter added again under the same name replaces the earlier one.
     */
    public synchronized void addPainter(Layer1ApiUserMessageModifyScreenSpacePainter message) {
        if (!isActive()) {
            return;
        }
        removePainter(message);
        ScreenSpaceCanvasManager canvas = addCanvas(message.fullName);
        painters.put(message.fullName,
                message.screenSpacePainterFactory.createScreenSpacePainter(message.fullName, alias, canvas));
    }

    public synchronized void removePainter(Layer1ApiUserMessageModifyScreenSpacePainter message) {
        ScreenSpacePainter painter = painters.remove(message.fullName);
        getCanvases().remove(message.fullName);
        if (painter != null) {
            dispose(message.fullName, painter);
        }
    }

    /**
     * The canvases a chart draws; they take the chart's current view.
     */
    public synchronized CanvasRegistry getCanvasRegistry(GraphTypeFilter graphType, CanvasSettings settings) {
        setCanvasSettings(graphType, settings);
        return this;
    }

    /**
     * Passes the chart's current view to the canvas of every painter.
     */
    public synchronized void setCanvasSettings(GraphTypeFilter graphType, CanvasSettings settings) {
        for (ScreenSpaceCanvasManager canvas : getCanvases().values()) {
            canvas.setSettings(settings);
        }
    }

    /**
     * The chart is released; on shutdown its painters are disposed of.
     */
    public void release(GraphTypeFilter graphType, boolean shutdown) {
        if (shutdown) {
            shutdownCalculators();
        }
    }

    /**
     * Disposes of every painter; none is added after this.
     */
    public synchronized void shutdownCalculators() {
        deactivate();
        painters.forEach(this::dispose);
        painters.clear();
        getCanvases().clear();
    }

    private void dispose(String fullName, ScreenSpacePainter painter) {
        try {
            painter.dispose();
        } catch (RuntimeException e) {
            Log.error("Failed to dispose screen space painter " + fullName, e);
        }
    }
}
