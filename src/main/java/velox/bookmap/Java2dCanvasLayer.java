/*
 * Holds canvases by id, each with shapes keyed by unique id and the settings that map data
 * coordinates to pixels. paint draws each canvas's shapes whose X coordinates are both data-based,
 * and paintContent draws those with either X at PIXEL_ZERO. Only CanvasIcon shapes are drawn, as
 * stretched images. A canvas must be created with createCanvas before it is configured or given
 * shapes, since the other calls look it up by id and use it directly.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;

/**
 * Draws custom shapes {@link ScreenSpaceCanvas.CanvasShape}
 *
 */
public class Java2dCanvasLayer extends BaseLayer implements CanvasManager {

    /**
     * Per-canvas mapping settings and shapes; configure and setOffsets must run before drawing,
     * because a zero timeStep makes the X conversion divide by zero.
     */
    class CanvasState {
        long timeOffset;
        int pixelOffsetX;
        double priceOffset;
        int pixelOffsetY;
        long basePrice;
        double priceStep;
        int sliceCount;
        int heightPx;
        long baseTime;
        long timeStep;
        int sliceWidth;
        /**
         * Keyed by unique id, so adding a shape whose id is already present replaces the old one.
         */
        Map<Long, ScreenSpaceCanvas.CanvasShape> shapes = new HashMap<>();

        private CanvasState() {}

        public void drawBackground(Dimension wndSize, Graphics2D g) {
            for (ScreenSpaceCanvas.CanvasShape shape : shapes.values()) {
                drawShape(shape, wndSize, g, false);
            }
        }

        public void drawForeground(Dimension wndSize, Graphics2D g) {
            for (ScreenSpaceCanvas.CanvasShape shape : shapes.values()) {
                drawShape(shape, wndSize, g, true);
            }
        }

        private void drawShape(ScreenSpaceCanvas.CanvasShape shape, Dimension wndSize, Graphics2D g, boolean fullPixel) {
            // Window row of the layer bottom; shape Y values count upward from it.
            int bottom = wndSize.height - y;
            if (shape instanceof ScreenSpaceCanvas.CanvasIcon) {
                ScreenSpaceCanvas.CanvasIcon icon = (ScreenSpaceCanvas.CanvasIcon) shape;
                ScreenSpaceCanvas.CompositeHorizontalCoordinate x1 = icon.getX1().compose();
                ScreenSpaceCanvas.CompositeHorizontalCoordinate x2 = icon.getX2().compose();
                // One PIXEL_ZERO end is enough to put the icon in the foreground pass.
                boolean shapeFullPixel = x1.base == ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO || x2.base == ScreenSpaceCanvas.CompositeCoordinateBase.PIXEL_ZERO;
                if (shapeFullPixel == fullPixel) {
                    int x1p = toPixelX(icon.getX1());
                    int x2p = toPixelX(icon.getX2());
                    int y1p = toPixelY(icon.getY1());
                    int y2p = toPixelY(icon.getY2());
                    BufferedImage image = icon.getImage().getReadOnlyImage();
                    // The whole image is stretched into the target box; y2 is the upper
                    // coordinate, so bottom - y2p is the top edge.
                    g.drawImage(image, x1p, bottom - y2p, x2p, bottom - y1p, 0, 0, image.getWidth(), image.getHeight(), null);
                }
            }
        }

        /**
         * Time is turned into pixels by integer division, which truncates. For DATA_ZERO with
         * timeX 1_000_500, baseTime 1_000_000, timeOffset 0, timeStep 100 and pixelsX 3, the
         * result is 3 + 5 = 8 before pixelOffsetX is added. PIXEL_ZERO ignores baseTime.
         */
        private int toPixelX(ScreenSpaceCanvas.HorizontalCoordinate c) {
            ScreenSpaceCanvas.CompositeHorizontalCoordinate composite = c.compose();
            long value;
            switch (composite.base) {
                case DATA_ZERO:
                    value = composite.pixelsX + (composite.timeX - baseTime + timeOffset) / timeStep;
                    break;
                case PIXEL_ZERO:
                    value = composite.pixelsX + (composite.timeX + timeOffset) / timeStep;
                    break;
                default:
                    throw new RuntimeException("Unknown base: " + composite.base);
            }
            value += pixelOffsetX;
            // Bounded to the int range before the cast, so large long values are not narrowed
            // directly.
            return (int)TimerFactory.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        /**
         * A new BarGeometry over heightPx and sliceCount is built for each call. DATA_ZERO uses
         * the row dataY - basePrice + priceOffset. PIXEL_ZERO subtracts the centre of row 0, so
         * only the distance from that centre remains.
         */
        private int toPixelY(ScreenSpaceCanvas.VerticalCoordinate c) {
            ScreenSpaceCanvas.CompositeVerticalCoordinate composite = c.compose();
            BarGeometry geometry = new BarGeometry(dataProvider, heightPx, sliceCount);
            long value;
            switch (composite.base) {
                case DATA_ZERO:
                    value = composite.pixelsY + geometry.indexToCenter(composite.dataY - basePrice + priceOffset);
                    break;
                case PIXEL_ZERO:
                    value = composite.pixelsY + geometry.indexToCenter(composite.dataY + priceOffset) - geometry.indexToCenter(0.0);
                    break;
                default:
                    throw new RuntimeException("Unknown base: " + composite.base);
            }
            value += pixelOffsetY;
            return (int)TimerFactory.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        public void configure(long basePrice, double priceStep, int sliceCount, int heightPx, long baseTime, long timeStep, int sliceWidth) {
            this.basePrice = basePrice;
            this.priceStep = priceStep;
            this.sliceCount = sliceCount;
            this.heightPx = heightPx;
            this.baseTime = baseTime;
            this.timeStep = timeStep;
            this.sliceWidth = sliceWidth;
        }

        public void setOffsets(long timeOffset, int pixelOffsetX, double priceOffset, int pixelOffsetY) {
            this.timeOffset = timeOffset;
            this.pixelOffsetX = pixelOffsetX;
            this.priceOffset = priceOffset;
            this.pixelOffsetY = pixelOffsetY;
        }

        public void addShape(ScreenSpaceCanvas.CanvasShape shape) {
            shapes.put(shape.getUniqueId(), shape);
        }

        public void removeShape(long alertId) {
            shapes.remove(alertId);
        }

        /**
         * Ids must match, or IllegalArgumentException is thrown, so the result equals adding
         * newShape.
         */
        public void replaceShape(ScreenSpaceCanvas.CanvasShape oldShape, ScreenSpaceCanvas.CanvasShape newShape) {
            if (oldShape.getUniqueId() != newShape.getUniqueId()) {
                throw new IllegalArgumentException("Replaced shade must have same id: oldId=" + oldShape.getUniqueId() + " newId="+ newShape.getUniqueId());
            }
            removeShape(oldShape.getUniqueId());
            addShape(newShape);
        }

    }

    /**
     * Canvas id to state; every per-canvas call fails with a NullPointerException for an id that
     * was never created or was removed.
     */
    private HashMap<Long, CanvasState> canvases = new HashMap<>();

    public Java2dCanvasLayer() {
        this(0, 0, 1, 1);
    }

    private Java2dCanvasLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    @Override
    public void paint(Dimension wndSize, Graphics2D g) {
        // The base paint runs even when the layer is hidden; only the shape drawing is skipped.
        super.paint(wndSize, g);
        if (!visible) {
            return;
        }
        for (CanvasState canvas : canvases.values()) {
            canvas.drawBackground(wndSize, g);
        }
    }

    @Override
    public void paintContent(Dimension wndSize, Graphics2D g) {
        super.paintContent(wndSize, g);
        if (!visible) {
            return;
        }
        for (CanvasState canvas : canvases.values()) {
            canvas.drawForeground(wndSize, g);
        }
    }

    @Override
    public void clearCanvases() {
        canvases.clear();
    }

    @Override
    public void onChange() {

    }

    @Override
    public void createCanvas(long canvasId) {
        // An existing canvas with the same id is replaced, dropping its shapes and settings.
        canvases.put(canvasId, new CanvasState());
    }

    @Override
    public void removeCanvas(long canvasId) {
        canvases.remove(canvasId);
    }

    @Override
    public void configure(long canvasId, long basePrice, double priceStep, int sliceCount, int heightPx, long baseTime, long timeStep, int sliceWidth) {
        canvases.get(canvasId).configure(basePrice, priceStep, sliceCount, heightPx, baseTime, timeStep, sliceWidth);
    }

    @Override
    public void setCavasOffsets(long canvasId, long timeOffset, int pixelOffsetX, double priceOffset, int pixelOffsetY) {
        canvases.get(canvasId).setOffsets(timeOffset, pixelOffsetX, priceOffset, pixelOffsetY);
    }

    @Override
    public void setCanvasShape(long canvasId, ScreenSpaceCanvas.CanvasShape alert) {
        canvases.get(canvasId).addShape(alert);
    }

    @Override
    public void linkCanvas(long canvasId, long shapeId) {
        canvases.get(canvasId).removeShape(shapeId);
    }

    @Override
    public void setCanvasShapes(Long id, ScreenSpaceCanvas.CanvasShape prev, ScreenSpaceCanvas.CanvasShape current) {
        canvases.get(id).replaceShape(prev, current);
    }

}
