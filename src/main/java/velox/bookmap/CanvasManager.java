/*
 * Declares management of canvases keyed by long ids on a positioned layer: create, remove, clear,
 * configure scale, size and interval, set per-plane offsets and shapes, and link canvases.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;

public interface CanvasManager extends PositionedLayer {
	void clearCanvases();
	
	void createCanvas(long canvasId);

	void removeCanvas(long index);

	void configure(long canvasId, long planeId, double scale, int width,
			int height, long fromInterval, long toInterval, int trimmedWidth);

	void setCavasOffsets(long planeId, long canvasId, int offsetX, double scrollFactor, int offsetY);

	void setCanvasShape(long canvasId, ScreenSpaceCanvas.CanvasShape shape);

	void linkCanvas(long canvasId, long linkedCanvasId);

	void setCanvasShapes(Long id, ScreenSpaceCanvas.CanvasShape bid, ScreenSpaceCanvas.CanvasShape ask);
}
