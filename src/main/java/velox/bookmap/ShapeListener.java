package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasShape;

/**
 * Told when a shape already placed on a canvas was changed by its owner.
 */
public interface ShapeListener {

    void onShapeChanged(CanvasShape shape);
}
