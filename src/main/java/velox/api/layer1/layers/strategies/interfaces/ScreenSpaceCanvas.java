package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.atomic.AtomicLong;

import velox.bookmap.ShapeListener;

/**
 * A canvas holding shapes placed by coordinates that mix pixels with data (time, price).
 */
public interface ScreenSpaceCanvas {

    /**
     * Which zero a coordinate's pixel part is counted from: the data zero (time 0, price 0) or the
     * canvas's pixel zero.
     */
    public enum CompositeCoordinateBase {
        DATA_ZERO, PIXEL_ZERO
    }

    public interface HorizontalCoordinate {
        CompositeHorizontalCoordinate compose();
    }

    public interface VerticalCoordinate {
        CompositeVerticalCoordinate compose();
    }

    /**
     * pixelsX pixels plus time timeX, from base.
     */
    public static class CompositeHorizontalCoordinate implements HorizontalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixelsX;
        public final long timeX;

        public CompositeHorizontalCoordinate(CompositeCoordinateBase base, int pixelsX, long timeX) {
            this.base = base;
            this.pixelsX = pixelsX;
            this.timeX = timeX;
        }

        @Override
        public CompositeHorizontalCoordinate compose() {
            return this;
        }
    }

    /**
     * pixelsY pixels plus price level dataY, from base.
     */
    public static class CompositeVerticalCoordinate implements VerticalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixelsY;
        public final double dataY;

        public CompositeVerticalCoordinate(CompositeCoordinateBase base, int pixelsY, double dataY) {
            this.base = base;
            this.pixelsY = pixelsY;
            this.dataY = dataY;
        }

        @Override
        public CompositeVerticalCoordinate compose() {
            return this;
        }
    }

    /**
     * An image with its pixels ready for drawing: as an ARGB image and as the int array the
     * OpenGL painter loads.
     */
    public static class PreparedImage {
        private final BufferedImage image;
        private int[] openglRepresentation;

        public PreparedImage(BufferedImage source) {
            image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image.getGraphics().drawImage(source, 0, 0, null);
        }

        public BufferedImage getReadOnlyImage() {
            return image;
        }

        /**
         * The ARGB pixels row by row from the top, made on first use.
         */
        public synchronized int[] getReadOnlyOpenglRepresentation() {
            if (openglRepresentation == null) {
                openglRepresentation = ((DataBufferInt) image.getRaster().getDataBuffer()).getData().clone();
            }
            return openglRepresentation;
        }
    }

    /**
     * A shape on a canvas, known there by its unique id; a copy keeps the id.
     */
    public static abstract class CanvasShape {
        private static final AtomicLong nextId = new AtomicLong();

        private final long uniqueId;
        protected ShapeListener shapeListener;

        protected CanvasShape() {
            this.uniqueId = nextId.incrementAndGet();
        }

        protected CanvasShape(CanvasShape other) {
            this.uniqueId = other.uniqueId;
        }

        public long getUniqueId() {
            return uniqueId;
        }

        public void setShapeListener(ShapeListener shapeListener) {
            this.shapeListener = shapeListener;
        }

        public abstract CanvasShape copy();
    }

    /**
     * An image stretched over the rectangle from (x1, y1) to (x2, y2).
     */
    public static class CanvasIcon extends CanvasShape {
        private final PreparedImage image;
        private final HorizontalCoordinate x1;
        private final VerticalCoordinate y1;
        private final HorizontalCoordinate x2;
        private final VerticalCoordinate y2;

        public CanvasIcon(PreparedImage image, HorizontalCoordinate x1, VerticalCoordinate y1,
                HorizontalCoordinate x2, VerticalCoordinate y2) {
            this.image = image;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        private CanvasIcon(CanvasIcon other) {
            super(other);
            this.image = other.image;
            this.x1 = other.x1;
            this.y1 = other.y1;
            this.x2 = other.x2;
            this.y2 = other.y2;
        }

        public PreparedImage getImage() {
            return image;
        }

        public HorizontalCoordinate getX1() {
            return x1;
        }

        public VerticalCoordinate getY1() {
            return y1;
        }

        public HorizontalCoordinate getX2() {
            return x2;
        }

        public VerticalCoordinate getY2() {
            return y2;
        }

        @Override
        public CanvasIcon copy() {
            return new CanvasIcon(this);
        }
    }

    void addShape(CanvasShape shape);

    void removeShape(CanvasShape shape);

    void dispose();
}
