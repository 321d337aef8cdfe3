package velox.bookmap;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * This interface implements all the logic related to the actual drawing on a BookMapCanvas instance. It doesn't do
 * things like layout or scroll pane handling
 */
public interface CanvasPainter {
	/**
	 * Called once, in addNotify after endNotify, before any paintFrame.
	 */
	void attach(Canvas canvas);

	void disposeLayers(Canvas canvas);

	/**
	 * Called on the EDT only while the canvas is ATTACHED. An implementation may ignore g.
	 */
	void paintFrame(Canvas canvas, Graphics g);

	void setBackground(Color bg);

	/**
	 * Add layer to the stack of layers
	 * 
	 * @param layer
	 *            Layer
	 * @param level
	 *            Level of the layer (z-order)
	 */
	void addLayer(PositionedLayer layer, int level);

	void removeAndDisposeLayer(PositionedLayer layer);

	/**
	 * BookMapCanvas.isFinished returns this value.
	 */
	boolean isCovered();

	void setRowPadding(boolean padRows);

	/**
	 * Executed before component added to parent container. May be left empty
	 * but when present, must match endNotify
	 */
	void beginNotify();

	/**
	 * Executed after component added to parent container. May be left empty but
	 * when present, must match beginNotify
	 */
	void endNotify();

	/**
	 * In milliseconds. BookMapCanvas feeds it to ContextSwitchMonitor after each frame, so always
	 * returning 0 means lag is never detected.
	 */
	long getLastContextSwitchTime();

	/**
	 * Returns image read directly from OpenGl context if available, or simulated if not The implementation is
	 * expected to not do anything that could influence painting
	 */
	BufferedImage getFramebufferImage();

	/**
	 * BufferStrategyPainter returns a new factory on every call.
	 */
	PainterApi getPainterApi();
}
