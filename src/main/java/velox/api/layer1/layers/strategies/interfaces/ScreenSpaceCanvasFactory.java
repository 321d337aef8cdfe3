package velox.api.layer1.layers.strategies.interfaces;

/**
 * Creates canvases that draw in screen space over a chart area.
 */
public interface ScreenSpaceCanvasFactory {

    public enum ScreenSpaceCanvasType {
        HEATMAP, RIGHT_OF_TIMELINE, FULL_WINDOW
    }

    ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type);
}
