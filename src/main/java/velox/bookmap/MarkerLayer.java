/*
 * Turns chart shapes into drawable primitives and paints them. addShapes maps each ItemSource,
 * through a converter chosen by its exact runtime class, to a bar, oval, line or text primitive in
 * layer pixels. It clips lines to the layer, drops oversized bars and ovals, and replaces the
 * stored list; paint then draws that list up from the layer's bottom row. x comes from (time -
 * timeOffset) / timeStep, and y comes from (price - priceOffset) / priceStep passed through a
 * BarGeometry built with the row count. So setShapesCount must come before addShapes, and paint
 * draws nothing while that count is zero.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MarkerLayer extends BaseLayer implements ShapesApi {
    /**
     * Keyed by exact item class; for an item whose class is not a key, get returns null and
     * addShapes throws NullPointerException.
     */
    private final Map<Class<? extends ItemSource>, Function<RenderContext, Primitive>> converters = new HashMap<>();

    private int rowsCount;
    private List<Primitive> primitives;

    /**
     * Pixel shape relative to the layer: xPos is added to the layer's x, and yPos counts up from
     * the bottom row passed to draw, so a box's top is y - yPos - sizeY.
     */
    abstract class Primitive {
        long xPos, yPos;
        long sizeX, sizeY;
        public DrawingStyle item;

        public Primitive(long xPos, long yPos, long sizeX, long sizeY, DrawingStyle item) {
            this.xPos = xPos;
            this.yPos = yPos;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.item = item;
        }

        public abstract void draw(Graphics2D g, long y);

        /**
         * Colors with lineColor and dashes by lineStyle at width item.width; SOLID is a pattern of
         * 160 on and 0 off, which draws unbroken.
         */
        protected void applyStroke(Graphics2D g) {
            g.setColor(item.lineColor);
            float lineStyle[];
            switch (item.lineStyle) {
                case SOLID: lineStyle = new float[] {160f, 0f}; break;
                case DASH: lineStyle = new float[] {16f, 16f}; break;
                case DOT: lineStyle = new float[] {2f, 6f}; break;
                case DASH_DOT: lineStyle = new float[] {16f, 6f, 2f, 8f}; break;
                default: throw new IllegalArgumentException("Unknown line style " + item.lineStyle);
            }
            g.setStroke(new BasicStroke(item.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, lineStyle, 0.0f));
        }

        protected void applyFill(Graphics2D g) {
            g.setColor(item.fillColor);
        }
    }

    class BarPrimitive extends Primitive {
        public BarPrimitive(long xPos, long yPos, long sizeX, long sizeY,
                            DrawingStyle item) {
            super(xPos, yPos, sizeX, sizeY, item);
        }

        @Override
        public void draw(Graphics2D g, long y) {
            applyFill(g);
            // Fill and outline share one rectangle, so the outline sits on the filled edge.
            g.fillRect((int)(xPos + x), (int)(y - yPos - sizeY), (int)(sizeX), (int)(sizeY));
            applyStroke(g);
            g.drawRect((int)(xPos + x), (int)(y - yPos - sizeY), (int)(sizeX), (int)(sizeY));
        }
    }

    class DotPrimitive extends Primitive {

        public DotPrimitive(long xPos, long yPos, long sizeX, long sizeY,
                            DrawingStyle item) {
            super(xPos, yPos, sizeX, sizeY, item);
        }

        @Override
        public void draw(Graphics2D g, long y) {
            applyFill(g);
            g.fillOval((int)(xPos + x), (int)(y - yPos - sizeY), (int)(sizeX), (int)(sizeY));
            applyStroke(g);
            g.drawOval((int)(xPos + x), (int)(y - yPos - sizeY), (int)(sizeX), (int)(sizeY));
        }
    }

    class TextPrimitive extends Primitive {
        private String text;

        public TextPrimitive(long xPos, long yPos, long sizeX, long sizeY,
                             DrawingStyle item, String text) {
            super(xPos, yPos, sizeX, sizeY, item);
            this.text = text;
        }

        @Override
        public void draw(Graphics2D g, long y) {
            // Bold renderer at its constructor's largest size, whose box height caps at 23 pixels.
            TextRenderer textRenderer = new TextRenderer(g, true);
            int width = textRenderer.stringWidth(g, text);
            int height = textRenderer.getHeight();
            int margins = 10;
            applyStroke(g);
            // The 10-pixel margins cancel in centered layout: the text's top lands at y - yPos -
            // height, so its bottom rests on the anchor row. The box is as wide as the text, so
            // the text starts at xPos + x.
            textRenderer.drawText(g, text, (int)xPos + x, (int)(y - yPos - height - margins), width, height + 2 * margins);
        }
    }

    class LinePrimitive extends Primitive {
        public LinePrimitive(long xPos, long yPos, long sizeX, long sizeY,
                             DrawingStyle item) {
            super(xPos, yPos, sizeX, sizeY, item);
        }

        @Override
        public void draw(Graphics2D g, long y) {
            applyStroke(g);
            // Line from (xPos, yPos) to the point sizeX to the right and sizeY up.
            g.drawLine((int)(xPos + x), (int)(y - yPos), (int)(xPos + x + sizeX), (int)(y - yPos - sizeY));
        }
    }

    /**
     * Carries one item together with the scale and the time and price mapping a converter needs.
     */
    class RenderContext {
        ItemSource item;
        public BarGeometry scale;
        int rows;
        double priceOffset, priceStep;
        long timeOffset, timeStep;

        public RenderContext(ItemSource item, BarGeometry scale, int rows, double priceOffset, double priceStep, long timeOffset, long timeStep) {
            this.item = item;
            this.scale = scale;
            this.rows = rows;
            this.priceOffset = priceOffset;
            this.priceStep = priceStep;
            this.timeOffset = timeOffset;
            this.timeStep = timeStep;
        }
    }

    public MarkerLayer() {
        this(0, 0, 1, 1);
    }

    private MarkerLayer(int x, int y, int width, int height) {
        super(x, y, width, height);
        // Band: x and width come from time, position and height from price. The local sizeY holds
        // the pixel position of getY and yPos holds the pixel height, and the constructor order
        // puts each in place.
        converters.put(BandShape.class, (Function<RenderContext, Primitive>) (renderContext) -> {
            BandShape shape = (BandShape)renderContext.item;
            long xPos = (shape.getX() - renderContext.timeOffset) / renderContext.timeStep;
            long sizeX = shape.getWidth() / renderContext.timeStep;

            long sizeY = renderContext.scale.indexToCenter((shape.getY() - renderContext.priceOffset) / renderContext.priceStep);
            long yPos = renderContext.scale.indexToPixel(shape.getHeight() / renderContext.priceStep);
            return new BarPrimitive(xPos, sizeY, sizeX, yPos, shape.getSource());
        });
        // Same mapping as bands, drawn as an oval.
        converters.put(TrimmedLine.class, (Function<RenderContext, Primitive>) (renderContext) -> {
            TrimmedLine shape = (TrimmedLine)renderContext.item;
            long xPos = (shape.getX() - renderContext.timeOffset) / renderContext.timeStep;
            long sizeX = shape.getWidth() / renderContext.timeStep;

            long sizeY = renderContext.scale.indexToCenter((shape.getY() - renderContext.priceOffset) / renderContext.priceStep);
            long yPos = renderContext.scale.indexToPixel(shape.getHeight() / renderContext.priceStep);
            return new DotPrimitive(xPos, sizeY, sizeX, yPos, shape.getSource());
        });
        // Lines are extended first, then both endpoints map to pixels, with indexToCenterLong for
        // the rows; the primitive stores the start and the deltas. The four line classes share
        // this converter.
        Function<RenderContext, Primitive> lineFunction = (Function<RenderContext, Primitive>) (renderContext) -> {
            ExtendableLine line = ((ExtendableLine)renderContext.item).extended();
            long xStart = (line.getStartX() - renderContext.timeOffset) / renderContext.timeStep;
            long xEnd = (line.getEndX() - renderContext.timeOffset) / renderContext.timeStep;

            long yStart = renderContext.scale.indexToCenterLong((line.getStartY() - renderContext.priceOffset) / renderContext.priceStep);
            long yEnd = renderContext.scale.indexToCenterLong((line.getEndY() - renderContext.priceOffset) / renderContext.priceStep);
            return new LinePrimitive(xStart, yStart, xEnd - xStart, yEnd - yStart, line.getSource());
        };
        converters.put(LineSegment.class, lineFunction);
        converters.put(LinearItem.class, lineFunction);
        converters.put(InfiniteLine.class, lineFunction);
        converters.put(RayLine.class, lineFunction);

        // Text keeps only an anchor point; its size comes from the rendered string.
        converters.put(TextAnnotation.class, (Function<RenderContext, Primitive>) (renderContext) -> {
            TextAnnotation shape = (TextAnnotation)renderContext.item;
            long xPos = (shape.getTimestamp() - renderContext.timeOffset) / renderContext.timeStep;

            long yPos = renderContext.scale.indexToCenter((shape.getPrice() - renderContext.priceOffset) / renderContext.priceStep);
            return new TextPrimitive(xPos, yPos, 0, 0, shape.getSource(), shape.getDisplayText());
        });
    }


    @Override
    public void paint(Dimension dimension, Graphics2D g) {
        super.paint(dimension, g);
        if (!visible) {
            return;
        }
        // Graphics y of the layer's bottom pixel row, the base every primitive draws up from.
        int y = dimension.height - this.y - 1;

        if (rowsCount == 0 || primitives == null || primitives.isEmpty()) {
            return;
        }

        primitives.stream().forEach(
                (primitive) -> {
                    primitive.draw(g, y);
                }
        );
    }

    @Override
    public void onChange() {}

    @Override
    public void setShapesCount(int rows) {
        this.rowsCount = rows;
    }

    @Override
    public void addShapes(Set<ItemSource> shapes, double priceOffset, double priceStep, long timeOffset, long timeStep) {
        // The scale is built per call from the current height and row count, so stored pixel
        // positions do not follow a later resize until addShapes runs again.
        BarGeometry scale = new BarGeometry(dataProvider, height, rowsCount);
        // Lines are clipped to the layer's area in primitive coordinates, before x is added.
        RectangleShape bounds = new RectangleShape(0, 0, width, height);
        this.primitives = shapes.stream()
                .map(s -> new RenderContext(s, scale, rowsCount, priceOffset, priceStep, timeOffset, timeStep))
                .map(c -> converters.get(c.item.getClass()).apply(c))
                .map(p -> {
                    // When clip returns null the line is dropped; otherwise it is rebuilt from the
                    // clipped ends, with y rounded.
                    if (p.getClass() == LinePrimitive.class) {
                        LinePrimitive l = (LinePrimitive)p;
                        Segment segment = new Segment(l.xPos, l.yPos, l.xPos + l.sizeX, l.yPos + l.sizeY);
                        segment = segment.clip(bounds);
                        if (segment == null) {
                            return null;
                        }
                        return new LinePrimitive(segment.getStartX(), Math.round(segment.getStartY()),
                                segment.getEndX() - segment.getStartX(),
                                Math.round(segment.getEndY() - segment.getStartY()),
                                l.item);
                    } else if (p.getClass() == BarPrimitive.class || (p.getClass() == DotPrimitive.class)) {
                        // Bars and ovals more than ten times the layer's size are dropped, e.g.
                        // with width 500 any sizeX above 5,000; text passes through.
                        if (p.sizeX > width * 10 || p.sizeY > height * 10) {
                            return null;
                        }
                        return p;
                    }
                    return p;
                })
                .filter(p -> p != null)
                .collect(Collectors.toList());
    }
}
