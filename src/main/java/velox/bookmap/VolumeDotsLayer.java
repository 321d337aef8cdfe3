/*
 * Draws trade dots over price rows and a strip of volume bars along the layer's bottom, and scores
 * how close a pointer position is to either. Callers append history in ascending xIndex order
 * through the batch add methods into trades and bars. A single live item goes through addTrade,
 * addTradeDot, addBar or addColoredBar into stableTrades and stableBars, each of which holds at
 * most one entry. Adding bars and clearing the live bar rerun updateScale, whose scale maps bar
 * heights to barsHeight pixels and is printed as the strip's label. paint draws the history;
 * paintContent then draws the label and the live items on top, and needs initPaint to have created
 * the text painter first.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import velox.common.Utils;
import velox.config.beans.studies.VolumeDotsDrawingType;
import velox.opengl.painter.data.Alignment;

/**
 * Extends BaseLayer, whose inherited x, y, width, height, visible and dataProvider fields place
 * and size everything drawn here.
 */
public class VolumeDotsLayer extends BaseLayer implements TradeCirclesApi {
    /**
     * When true, drawDots paints every dot as a narrow vertical bar instead of an oval, whatever
     * its drawing type.
     */
    private boolean circlesAsBars = false;
    private boolean circlesVisible;
    private boolean barsVisible;
    /**
     * It's assumed that trades are added in sorted time order.
     */
    class Dot {
        int xIndex;
        /**
         * Row position after the add methods flip it to rowCount - value - 1; it may be
         * fractional, and drawDots interpolates between neighbouring row centres.
         */
        double value;
        double radius;
        Color color;

        Color secondColor;
        /**
         * Share of the dot painted in color, with the rest in secondColor; GRADIENT dots and the
         * bar form ignore it.
         */
        double fraction;
        VolumeDotsDrawingType drawingType;

        /**
         * The Double fraction is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        Dot(int xIndex, double value, double radius, Color color, Color secondColor, Double fraction, VolumeDotsDrawingType drawingType) {
            this(xIndex, value, radius, color);
            this.secondColor = secondColor;
            this.fraction = fraction;
            this.drawingType = drawingType;
        }

        /**
         * Dots built through this constructor alone are plain GRADIENT ovals with no second
         * colour.
         */
        Dot(int xIndex, double value, double radius, Color color) {
            this.xIndex = xIndex;
            this.value = value;
            this.radius = radius;
            this.color = color;
            this.drawingType = VolumeDotsDrawingType.GRADIENT;
        }
    }

    /**
     * History dots, ascending by xIndex; trimming in removeTradesStartingFromX and prefix removal
     * in moveContent both depend on that order.
     */
    private final ArrayList<Dot> trades = new ArrayList<Dot>();
    /**
     * Live dot: addTrade and addTradeDot clear it before adding, so it never holds more than one
     * entry.
     */
    private final ArrayList<Dot> stableTrades = new ArrayList<Dot>();
    /**
     * Number of price rows; while it is zero, paint stops after the base paint and both
     * hit-scoring methods return 0.
     */
    private int rowCount = 0;
    /**
     * Column of the highlighted dot in xIndex units, -1 for none; moveContent shifts it along with
     * the content.
     */
    private int highlightX = -1;

    /**
     * It's assumed that bars are added in sorted time order.
     */
    class Bar {
        int xIndex;
        int height;
        Color color;

        /**
         * Null marks a single-colour bar, which is how drawBars chooses between the plain and the
         * split path.
         */
        Color secondColor;
        double fraction;

        /**
         * The Double fraction is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        Bar(int xIndex, int height, Color color, Color secondColor, Double fraction) {
            this(xIndex, height, color);
            this.secondColor = secondColor;
            this.fraction = fraction;
        }

        Bar(int xIndex, int height, Color color) {
            this.xIndex = xIndex;
            this.height = height;
            this.color = color;
        }
    }

    /**
     * History bars, strictly ascending by xIndex as asserted in addCircles and addColoredCircles.
     */
    private final ArrayList<Bar> bars = new ArrayList<Bar>();
    /**
     * Live bar, replaced wholesale by each addBar or addColoredBar call.
     */
    private final ArrayList<Bar> stableBars = new ArrayList<Bar>();
    private int barWidth;
    /**
     * Pixel height reached by a bar whose height equals scale; the optional reference line is
     * drawn at this offset above the base.
     */
    private int barsHeight = 60;
    private int barsHeightLineLength = 0;

    // scale is increased when value is greater than scale and is decreased when max value is less than scale * lowerScale
    private double scaleLowerRatio = 0.6, scaleMarginRatio = 0.2;

    /**
     * Bar value drawn at full barsHeight; starts at 1 and only updateScale changes it.
     */
    private int scale = 1;
    private TextRenderer painter;

    private Color barColor = Color.BLACK;
    private Color barsHeightLineColor = Color.WHITE;
    private boolean barsHeightLineVisible = false;
    /**
     * Divides scale for the label text only; bar geometry and hit scoring ignore it.
     */
    private double multiplier = 1;

    private boolean highlightedCircles;
    private boolean highlightedBars;
    /**
     * Largest distance still counted as a hit by scoreBar; circleTolerance plays the same role for
     * scoreDot.
     */
    private int barTolerance;
    private int circleTolerance;
    private int fontSize = 8;

    // pre-scaled sphere images, keyed by size / 10 - 1
    private static Map<Integer, Image> circleImages = new HashMap<Integer, Image>();

    static {
        // Builds ten copies of one 100-pixel source image at 10, 20 and so on up to 100 pixels,
        // stored under keys 0 to 9, so drawDots scales down from a prepared size instead of from
        // the full image each time.
        BufferedImage externalImage = BrandingUtils.createLogoImage(100);

        for (int i = 0; i < 10; i++) {
            int isize = (i + 1) * 10;
            BufferedImage temp = new BufferedImage(isize, isize, externalImage.getType());
            Graphics2D temp2D = temp.createGraphics();
            // The quality hint applies to the downscaling drawImage on the next line.
            temp2D.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
            temp2D.drawImage(externalImage, 0, 0, isize, isize, null);
            circleImages.put(i, temp);
        }
    }

    public VolumeDotsLayer() {
        super(0, 0, 1, 1);
    }

    @Override
    protected void initPaint(Graphics2D g) {
        // Creates the renderer used by paintContent for the scale label; paintContent reads it
        // without a null check.
        painter = new TextRenderer(g);
    }

    @Override
    public void onChange() {
    }

    @Override
    public void setColors(Color barsColor, Color barsHeightLineColor) {
        this.barColor = barsColor;
        this.barsHeightLineColor = barsHeightLineColor;
    }

    @Override
    public void setBarsHeight(int barsHeight) {
        this.barsHeight = barsHeight;
    }

    @Override
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    @Override
    public void setBarsHeightLineVisible(boolean value) {
        this.barsHeightLineVisible = value;
    }

    @Override
    public void setVisibleParts(boolean bars, boolean circles) {
        this.barsVisible = bars;
        this.circlesVisible = circles;
    }

    @Override
    public void setBarsHeightLineLength(int barsHeightLineLength) {
        this.barsHeightLineLength = barsHeightLineLength;
    }

    @Override
    public void setCirclesAsBars(boolean value) {
        circlesAsBars = value;
    }

    @Override
    public void reset(int rowCount) {
        // Drops only history dots; bars, the live dot and the live bar remain. The new rowCount
        // changes how later add calls flip values, not the dots already stored.
        trades.clear();
        this.rowCount = rowCount;
    }

    @Override
    public void removeTradesStartingFromX(int xIndex) {
        // Pops dots from the end while their xIndex is at least xIndex and stops at the first
        // smaller one; with xs 3, 5, 7, 7 and xIndex 6 both 7s go and 5 stays. The live dot is not
        // touched.
        while (trades.size() > 0) {
            Dot t = trades.get(trades.size() - 1);
            if (t.xIndex >= xIndex) {
                trades.remove(trades.size() - 1);
            } else {
                break;
            }
        }
    }

    @Override
    public void removeBarsStartingFromX(int xIndex) {
        // Same tail trimming for history bars; it does not call updateScale, so scale keeps its
        // value until the next bar change.
        while (bars.size() > 0) {
            Bar t = bars.get(bars.size() - 1);
            if (t.xIndex >= xIndex) {
                bars.remove(bars.size() - 1);
            } else {
                break;
            }
        }
    }

    @Override
    public void addBars(List<Integer> xIndexes, List<Double> values, List<Double> radiuses, List<Color> colors) {
        // Appends GRADIENT dots, not bars, to trades, flipping each value to rowCount - value - 1;
        // with rowCount 100 a value of 10 is stored as 89. The assertion allows equal xIndex
        // values, so several dots may share one column.
        int nTrades = xIndexes.size();
        assert (values.size() == nTrades);
        assert (radiuses.size() == nTrades);
        assert (colors.size() == nTrades);

        for (int i = 0; i < nTrades; ++i) {
            assert (
                    trades.isEmpty()
                            || trades.get(trades.size() - 1).xIndex <= xIndexes.get(i));
            trades.add(
                    new Dot(xIndexes.get(i),
                            rowCount - values.get(i) - 1,
                            radiuses.get(i),
                            colors.get(i)));
        }
    }

    @Override
    public void addTrade(int xIndex, double value, double radius, Color color) {
        // Replaces the live dot with a plain GRADIENT one.
        this.removeTradesStable();
        stableTrades.add(
                new Dot(xIndex,
                        rowCount - value - 1,
                        radius,
                        color));
    }

    @Override
    public void addTradeDot(int xIndex, double value, double radius, Color trueColor, Color secondColor, double fraction, VolumeDotsDrawingType drawingType) {
        // Throws for null and for any type that notIn reports outside SECTORS, SPHERES and
        // TWO_COLOR, so GRADIENT cannot come through this path.
        if (drawingType == null || drawingType.notIn(VolumeDotsDrawingType.SECTORS, VolumeDotsDrawingType.SPHERES, VolumeDotsDrawingType.TWO_COLOR)) {
            throw new IllegalArgumentException("Volume Dots type is incorrect");
        }

        this.removeTradesStable();
        stableTrades.add(
                new Dot(xIndex,
                        rowCount - value - 1,
                        radius,
                        trueColor, secondColor, fraction, drawingType));
    }

    @Override
    public void removeTradesStable() {
        stableTrades.clear();
    }

    @Override
    public void addVolumeDots(List<Integer> xIndexes, List<Double> values, List<Double> radiuses, List<Color> colors, List<Color> secondColor, List<Double> fractions, VolumeDotsDrawingType drawingType) {
        if (drawingType == null || drawingType.notIn(VolumeDotsDrawingType.SECTORS, VolumeDotsDrawingType.SPHERES, VolumeDotsDrawingType.TWO_COLOR)) {
            throw new IllegalArgumentException("Volume Dots type is incorrect");
        }
        // Every dot in the batch gets the same drawing type, while colours, second colours and
        // fractions are read per index, so each of those lists must be at least as long as
        // xIndexes.
        int nTrades = xIndexes.size();
        assert (values.size() == nTrades);
        assert (radiuses.size() == nTrades);
        assert (fractions.size() == nTrades);

        for (int i = 0; i < nTrades; ++i) {
            assert (
                    trades.isEmpty()
                            || trades.get(trades.size() - 1).xIndex <= xIndexes.get(i));
            trades.add(
                    new Dot(xIndexes.get(i),
                            rowCount - values.get(i) - 1,
                            radiuses.get(i),
                            colors.get(i), secondColor.get(i), fractions.get(i), drawingType));
        }
    }

    @Override
    public void addCircles(List<Integer> xIndexes, List<Integer> heights, List<Color> colors) {
        // Appends single-colour bars to the history; unlike the dot lists, the assertion demands
        // strictly increasing xIndex. scale is recomputed once after the whole batch.
        int nCircles = xIndexes.size();
        assert (heights.size() == nCircles);
        assert (colors.size() == nCircles);

        for (int i = 0; i < nCircles; ++i) {
            assert (
                    bars.isEmpty()
                            || bars.get(bars.size() - 1).xIndex < xIndexes.get(i));
            bars.add(
                    new Bar(xIndexes.get(i),
                            heights.get(i),
                            colors.get(i)));
        }
        updateScale();
    }

    @Override
    public void addColoredCircles(List<Integer> xIndexes, List<Integer> heights, Color color, Color secondColor, List<Double> fractions) {
        // All bars in the batch share color and secondColor and differ only by height and
        // fraction.
        int nCircles = xIndexes.size();
        assert (heights.size() == nCircles);
        assert (fractions.size() == nCircles);

        for (int i = 0; i < nCircles; ++i) {
            assert (
                    bars.isEmpty()
                            || bars.get(bars.size() - 1).xIndex < xIndexes.get(i));
            bars.add(
                    new Bar(xIndexes.get(i),
                            heights.get(i),
                            color, secondColor, fractions.get(i)));
        }
        updateScale();
    }

    @Override
    public void addBar(int xIndex, int height, Color color) {
        // Clearing first keeps a single live bar, which updateScale then counts alongside the
        // history.
        stableBars.clear();
        stableBars.add(new Bar(xIndex, height, color));
        updateScale();
    }

    @Override
    public void addColoredBar(int xIndex, int height, Color color, Color secondColor, double fraction) {
        stableBars.clear();
        stableBars.add(new Bar(xIndex, height, color, secondColor, fraction));
        updateScale();
    }

    @Override
    public void removeBarsStable() {
        // Recomputing here lets scale shrink once the live bar's height no longer counts.
        stableBars.clear();
        updateScale();
    }

    @Override
    public void setHighlightByX(int highlightX) {
        // Matched against each dot's xIndex in drawDots to enlarge and brighten that dot.
        this.highlightX = highlightX;
    }

    @Override
    public void moveContent(int rowsDelta) {
        super.moveContent(rowsDelta);
        // Shifts every history item left by rowsDelta, counts those now below zero and drops that
        // many from the front; xs 1, 4, 9 with rowsDelta 3 become -2, 1, 6 and only the first is
        // removed. A prefix matches the negative items only because the lists are ascending. The
        // live dot and bar are not shifted.
        int pos = 0;
        for (int i = 0; i < trades.size(); ++i) {
            trades.get(i).xIndex -= rowsDelta;
            if (trades.get(i).xIndex < 0) {
                ++pos;
            }
        }
        trades.subList(0, pos).clear();

        pos = 0;
        for (int i = 0; i < bars.size(); ++i) {
            bars.get(i).xIndex -= rowsDelta;
            if (bars.get(i).xIndex < 0) {
                ++pos;
            }
        }
        bars.subList(0, pos).clear();
        // The highlight moves with the content and is not clamped, so it can go negative.
        highlightX -= rowsDelta;
    }

    @Override
    public void paint(Dimension dim, Graphics2D g) {
        // absY is the screen row of the layer's bottom edge; bars grow upward from it and dot rows
        // are measured up from it.
        int absY = dim.height - y;
        if (!visible) {
            return;
        }
        super.paint(dim, g);

        // With no rows there is no geometry for dots, so drawing ends after the base paint.
        if (rowCount == 0) {
            return;
        }

        if (barsVisible) {
            drawBars(dim, g, bars);
        }

        if (circlesVisible) {
            drawDots(dim, g, trades);
        }

        if (barsHeightLineVisible) {
            g.setStroke(new BasicStroke(1));
            g.setColor(barsHeightLineColor);
            // Horizontal reference line at the top of the bar strip, barsHeightLineLength pixels
            // long from the layer's left edge.
            g.drawLine(x, absY - barsHeight, x + barsHeightLineLength, absY - barsHeight);

        }
    }

    @Override
    public void paintContent(Dimension dim, Graphics2D g) {
        int absY = dim.height - y;
        if (!visible) {
            return;
        }

        if (barsVisible) {
            // The label is half the strip or fontSize tall, whichever is smaller; with barsHeight
            // 60 and fontSize 8 it is 8 pixels, and its box spans absY - 60 to absY - 52, the top
            // of the strip.
            int markHeight = Math.min(barsHeight / 2, fontSize);
            int currMarkPos = absY - (barsHeight - markHeight);

            painter.setFontSize(g, markHeight, Alignment.left, markHeight);
            // The box width comes from the painter's measure of scale, while the text shows scale
            // divided by multiplier.
            int sw = painter.stringWidth(g, scale);
            g.setColor(barColor);
            g.fillRect(x, currMarkPos - markHeight, sw, markHeight);
            g.setColor(Color.WHITE);
            painter.drawText(g, TimerFactory.formatNumber(scale / multiplier), x, currMarkPos - markHeight, width, markHeight);
        }

        // Live items are drawn here, after paint has drawn the history, so they sit on top of it.
        if ((stableTrades.size() > 0) && (circlesVisible)) {
            drawDots(dim, g, stableTrades);
        }

        if ((stableBars.size() > 0) && (barsVisible)) {
            drawBars(dim, g, stableBars);
        }
    }

    private void updateScale() {
        // Rescales only when the tallest bar, history or live, exceeds scale or drops below
        // scaleLowerRatio of it, which stops small changes from moving the scale. From scale 1 a
        // maximum of 100 gives max(int(100 * 1.2), 5) = 120 before rounding to a nice step; if
        // that stays 120, a maximum of 80 keeps it (80 is at least 72), while 70 triggers a new
        // value from 84.
        int maxValue = 0;
        for (int i = 0; i < bars.size(); ++i) {
            maxValue = Math.max(maxValue, bars.get(i).height);
        }
        for (int i = 0; i < stableBars.size(); ++i) {
            maxValue = Math.max(maxValue, stableBars.get(i).height);
        }
        if ((maxValue < scale * scaleLowerRatio) || (maxValue > scale)) {
            scale = Math.max((int) (maxValue * (1 + scaleMarginRatio)), 5);
            scale = ChartDrawing.roundToNiceStep(scale);
        }
    }

    private void drawDots(Dimension dim, Graphics2D g, ArrayList<Dot> data) {
        int absY = dim.height - y;
        // geom.indexToCenter supplies each row's centre, which is subtracted from absY to get a
        // screen row.
        BarGeometry geom = new BarGeometry(dataProvider, height, rowCount);
        int nTrades = data.size();
        for (int i = 0; i < nTrades; ++i) {
            Dot trade = data.get(i);
            // A highlighted dot gains one pixel of radius and a brighter colour with its
            // transparency halved, so alpha 100 becomes 255 - 155 / 2 = 178.
            boolean highlight = (highlightX == trade.xIndex);
            double radius = trade.radius + (highlight ? 1 : 0);
            Color c = trade.color;
            if (highlight) {
                Color b = c.brighter();
                int alpha = 255 - (255 - b.getAlpha()) / 2;
                c = new Color(
                        b.getRed(), b.getGreen(), b.getBlue(),
                        alpha);
            }
            // Fractional rows are interpolated linearly: a value of 89.25 puts the centre a
            // quarter of the way from row 89's centre to row 90's.
            int roundedValue = (int) trade.value;
            double frac = trade.value - roundedValue;
            double y2 = absY - (geom.indexToCenter(roundedValue) * (1 - frac) + geom.indexToCenter(roundedValue + 1) * frac);

            // A bar 3 pixels wide and four radii tall, centred vertically on the dot's row,
            // starting two pixels left of the column.
            if (circlesAsBars) {
                g.setColor(applyDotHighlight(c));
                g.fillRect(
                        x + trade.xIndex - 2,
                        (int) y2 - (int) (radius * 2),
                        3,
                        (int) (radius * 2 * 2));
            } else {
                // The diameter is rounded once here and reused by every oval, arc and image branch
                // below.
                int irad = (int) Math.round(radius * 2);

                // Only this branch and the bar form use the highlighted colour c; the other types
                // tint trade.color directly, so highlightX changes just their radius.
                if (VolumeDotsDrawingType.GRADIENT == trade.drawingType) {
                    g.setColor(applyDotHighlight(c));
                    g.fillOval(
                            x + trade.xIndex - (int) radius,
                            (int) y2 - (int) radius,
                            irad,
                            irad);
                } else if (VolumeDotsDrawingType.TWO_COLOR == trade.drawingType) {
                    // The oval is filled twice through two stacked rectangular clips, first colour
                    // above the split row and second colour below, and the caller's clip is
                    // restored afterwards.
                    Shape savedClip = g.getClip();

                    int dotLeft = x + trade.xIndex - (int) Math.round(radius);
                    int dotTop = (int) y2 - (int) Math.round(radius);

                    double fract11 = trade.fraction * (Math.PI / 4);
                    // currY11 is the split row in pixels from the dot's top: a cubic in fraction
                    // scaled by π/4, multiplied by the diameter. currY22 is the rest of the
                    // diameter.
                    int currY11 = (int) (irad * (0.02775480611633592 + 1.6890163990577423 * fract11 - 1.847644579221366 * Math.pow(fract11, 2) + 1.5572436605800146 * Math.pow(fract11, 3)));


                    int currY22 = irad - currY11;

                    g.setColor(applyDotHighlight(trade.color));
                    //creating rectangle clip
                    Rectangle2D rect = new Rectangle2D.Double(dotLeft, dotTop, 2 * radius, currY11);
                    g.setClip(rect);
                    g.fillOval(
                            x + trade.xIndex - (int) radius,
                            (int) y2 - (int) radius,
                            irad,
                            irad);

                    g.setColor(applyDotHighlight(trade.secondColor));
                    rect = new Rectangle2D.Double(dotLeft, dotTop + currY11, 2 * radius, currY22);
                    g.setClip(rect);
                    g.fillOval(
                            x + trade.xIndex - (int) radius,
                            (int) y2 - (int) radius,
                            irad,
                            irad);

                    g.setClip(savedClip);
                } else if (VolumeDotsDrawingType.SECTORS == trade.drawingType) {
                    Color color1 = trade.color;
                    Color color2 = trade.secondColor;
                    // Fractions within 0.01 of either end skip the sectors and fill one
                    // single-colour oval.
                    if ((trade.fraction > 0.01) && (trade.fraction < 0.99)) {
                        double fract1 = trade.fraction;
                        double fract2 = 1 - trade.fraction;
                        double baseAngle1 = 90;
                        double baseAngle2 = 270;
                        double angleShift = 2;

                        // Each sector is pulled angleShift pixels away from the other vertically,
                        // bottom one down and top one up, narrowed to 1 pixel near an even split.
                        if ((fract1 > 0.45) && (fract1 < 0.55)) {
                            angleShift = 1;
                        }

                        // Arc angles run counter-clockwise from three o'clock, so the second
                        // colour's sector is centred on 270, the bottom, and the first colour's on
                        // 90, the top. With fraction 0.3 the bottom sector starts at 144 and
                        // sweeps 252 degrees, the top one starts at 36 and sweeps 108, together a
                        // full circle.
                        int sweepBaseAngle2 = (int) (baseAngle2 - 180 * fract2);
                        int sweepEndAngle2 = (int) (baseAngle2 + 180 * fract2);

                        g.setColor(applyDotHighlight(color2));
                        g.fillArc(
                                x + trade.xIndex - (int) radius,
                                (int) (y2 - radius + angleShift),
                                irad,
                                irad,
                                sweepBaseAngle2,
                                sweepEndAngle2 - sweepBaseAngle2);

                        int sweepBaseAngle1 = (int) (baseAngle1 - 180 * fract1);
                        int sweepEndAngle1 = (int) (baseAngle1 + 180 * fract1);

                        g.setColor(applyDotHighlight(color1));
                        g.fillArc(
                                x + trade.xIndex - (int) radius,
                                (int) (y2 - radius - angleShift),
                                irad,
                                irad,
                                sweepBaseAngle1,
                                sweepEndAngle1 - sweepBaseAngle1);    
                    } else if (trade.fraction <= 0.01) {
                        g.setColor(applyDotHighlight(color2));
                        g.fillOval(
                                x + trade.xIndex - (int) radius,
                                (int) y2 - (int) radius,
                                irad,
                                irad);
                    } else if (trade.fraction >= 0.99) {
                        g.setColor(applyDotHighlight(color1));
                        g.fillOval(
                                x + trade.xIndex - (int) radius,
                                (int) y2 - (int) radius,
                                irad,
                                irad);
                    }
                } else if (VolumeDotsDrawingType.SPHERES == trade.drawingType) {
                    // Multiplies each pixel's red, green and blue by the tint's channel over 255
                    // and keeps its alpha; a red of 200 under a tint red of 128 becomes 200 * 128
                    // / 255 = 100. The tint is recomputed for every pixel.
                    RGBImageFilter colorShader = new RGBImageFilter()
                    {
                        @Override
                        public int filterRGB(int x, int y, int rgb)
                        {
                            int a = (rgb>>24)&0xff;
                            int r = (rgb>>16)&0xff;
                            int g = (rgb>>8)&0xff;
                            int b = rgb&0xff;

                            Color tint = applyDotHighlight(trade.color);
                            r = r * tint.getRed() / 255;
                            g = g * tint.getGreen() / 255;
                            b = b * tint.getBlue() / 255;

                            return a<<24 | r<<16 | g<<8 | b;
                        }
                    };

                    // Same tinting, using the second colour for the other part of the sphere.
                    RGBImageFilter colorShader2 = new RGBImageFilter()
                    {
                        @Override
                        public int filterRGB(int x, int y, int rgb)
                        {
                            int a = (rgb>>24)&0xff;
                            int r = (rgb>>16)&0xff;
                            int g = (rgb>>8)&0xff;
                            int b = rgb&0xff;
                            Color tint = applyDotHighlight(trade.secondColor);
                            r = r * tint.getRed() / 255;
                            g = g * tint.getGreen() / 255;
                            b = b * tint.getBlue() / 255;

                            return a<<24 | r<<16 | g<<8 | b;
                        }
                    };

                    // Chooses the prepared image by diameter / 10, so a diameter of 25 uses key 2,
                    // the 30-pixel copy; keys above 9 fall back to the 100-pixel copy, and the
                    // choice is then scaled to exactly irad.
                    int key = irad / 10;

                    Image externalImage = circleImages.getOrDefault(key, circleImages.get(9));
                    externalImage = externalImage.getScaledInstance(irad, irad, Image.SCALE_SMOOTH);
                    ImageProducer filteredImgProd1 = new FilteredImageSource(externalImage.getSource(), colorShader);
                    Image image = Toolkit.getDefaultToolkit().createImage(filteredImgProd1);
                    // Wrapping in ImageIcon loads the filtered image before it is drawn, and
                    // icon's width and height size the clip shapes below.
                    Image scaledImage = new ImageIcon(image).getImage();

                    ImageProducer filteredImgProd2 = new FilteredImageSource(externalImage.getSource(), colorShader2);
                    image = Toolkit.getDefaultToolkit().createImage(filteredImgProd2);
                    ImageIcon icon = new ImageIcon(image);
                    Image scaledImage2 = icon.getImage();

                    // Between 0.01 and 0.99 the square is cut by polygons that meet at the image
                    // centre; otherwise one tinted image is drawn whole.
                    if ((trade.fraction > 0.01) && (trade.fraction < 0.99)) {
                        double fract1 = trade.fraction;
                        double angleShift = 2;

                        if ((fract1 > 0.45) && (fract1 < 0.55)) {
                            angleShift = 1;
                        }

                        // As with the sectors, the split sphere is drawn angleShift pixels lower
                        // than the single-colour cases.
                        int shiftedX = x + trade.xIndex - (int) radius;
                        int shiftedY = (int) (y2 - radius + angleShift);
                        Shape savedClip = g.getClip();

                        Point centrePoint = new Point( shiftedX + icon.getIconWidth() / 2, shiftedY + icon.getIconHeight() / 2);

                        // Up to 0.25 the first colour fills a triangle from the top edge to the
                        // centre, its base fraction * width / 0.25 wide; width 20 and fraction 0.1
                        // give an 8-pixel base centred on the top edge. The second colour fills
                        // the rest of the square.
                        if ((trade.fraction <= 0.25)) {
                            int widthFract1 = (int) (trade.fraction * icon.getIconWidth() / 0.25);
                            Point point1 = new Point (shiftedX + icon.getIconWidth() / 2 - widthFract1 / 2, shiftedY);
                            Point point2 = new Point (shiftedX + icon.getIconWidth() / 2 + widthFract1 / 2, shiftedY);

                            Path2D triangle1 = new Path2D.Double();
                            triangle1.moveTo(point1.x, point1.y);
                            triangle1.lineTo(centrePoint.x, centrePoint.y);
                            triangle1.lineTo(point2.x, point2.y);

                            triangle1.closePath();

                            g.setClip(triangle1);
                            g.drawImage(scaledImage, shiftedX, shiftedY, null);      


                            Path2D remainingSphere = new Path2D.Double();

                            remainingSphere.moveTo(point1.x, point1.y);
                            remainingSphere.lineTo(shiftedX, shiftedY);
                            remainingSphere.lineTo(shiftedX, shiftedY + icon.getIconHeight());
                            remainingSphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY + icon.getIconHeight());
                            remainingSphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY);
                            remainingSphere.lineTo(point2.x, point2.y);
                            remainingSphere.lineTo(centrePoint.x, centrePoint.y);

                            remainingSphere.closePath();
                            g.setClip(remainingSphere);
                            g.drawImage(scaledImage2, shiftedX, shiftedY, null);
                        } else if ((trade.fraction <= 0.75)) {
                            // From 0.25 to 0.75 the cut runs from the left edge through the centre
                            // to the right edge, heightFract2 pixels below the top; fraction 0.5
                            // with height 20 puts it at 10, a straight horizontal halving. The
                            // region above gets the first colour.
                            double spherePart = trade.fraction;
                            int heightFract2 = (int) ((spherePart - 0.25) * icon.getIconHeight() / 0.5);

                            Point point1 = new Point (shiftedX, shiftedY + heightFract2);
                            Point point2 = new Point (shiftedX + icon.getIconWidth(), shiftedY + heightFract2);
                            Path2D upperHemisphere = new Path2D.Double();

                            upperHemisphere.moveTo(point1.x, point1.y);
                            upperHemisphere.lineTo(shiftedX, shiftedY);
                            upperHemisphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY);
                            upperHemisphere.lineTo(point2.x, point2.y);
                            upperHemisphere.lineTo(centrePoint.x, centrePoint.y);
                            upperHemisphere.closePath();
                            g.setClip(upperHemisphere);
                            g.drawImage(scaledImage, shiftedX, shiftedY, null);  

                            Path2D lowerHemisphere = new Path2D.Double();
                            lowerHemisphere.moveTo(point1.x, point1.y);
                            lowerHemisphere.lineTo(shiftedX, shiftedY + icon.getIconHeight());
                            lowerHemisphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY + icon.getIconHeight());
                            lowerHemisphere.lineTo(point2.x, point2.y);
                            lowerHemisphere.lineTo(centrePoint.x, centrePoint.y);
                            lowerHemisphere.closePath();

                            g.setClip(lowerHemisphere);                      
                            g.drawImage(scaledImage2, shiftedX, shiftedY, null);
                        } else {
                            double spherePart = trade.fraction;
                            // Above 0.75 the second colour shrinks to a triangle on the bottom
                            // edge, (fraction - 0.75) * width / 0.25 wide; width 20 and fraction
                            // 0.9 give a 12-pixel base.
                            int widthFract4 = (int)((spherePart - 0.75) * icon.getIconWidth() / 0.25);

                            Point point1 = new Point (shiftedX + icon.getIconWidth() / 2 - widthFract4 / 2, shiftedY + icon.getIconHeight());
                            Point point2 = new Point (shiftedX + icon.getIconWidth() / 2 + widthFract4 / 2, shiftedY + icon.getIconHeight());

                            Path2D remainingSphere = new Path2D.Double();
                            remainingSphere.moveTo(point1.x, point1.y);
                            remainingSphere.lineTo(shiftedX, shiftedY + icon.getIconHeight());
                            remainingSphere.lineTo(shiftedX, shiftedY);
                            remainingSphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY);
                            remainingSphere.lineTo(shiftedX + icon.getIconWidth(), shiftedY + icon.getIconHeight());
                            remainingSphere.lineTo(point2.x, point2.y);
                            remainingSphere.lineTo(centrePoint.x, centrePoint.y);
                            remainingSphere.closePath();

                            g.setClip(remainingSphere);
                            g.drawImage(scaledImage, shiftedX, shiftedY, null); 

                            Path2D triangle2 = new Path2D.Double();
                            triangle2.moveTo(point1.x, point1.y);
                            triangle2.lineTo(point2.x, point2.y);
                            triangle2.lineTo(centrePoint.x, centrePoint.y);
                            triangle2.closePath();

                            g.setClip(triangle2);
                            g.drawImage(scaledImage2, shiftedX, shiftedY, null);                        
                        } 
                        g.setClip(savedClip);

                    } else if (trade.fraction <= 0.01) {
                        // Fractions near zero show only the second colour and those near one only
                        // the first, at the unshifted position.
                        g.drawImage(scaledImage2, x + trade.xIndex - (int) radius, (int) y2 - (int) radius, null);
                    } else if (trade.fraction >= 0.99) {
                        g.drawImage(scaledImage, x + trade.xIndex - (int) radius, (int) y2 - (int) radius, null);
                    }
                }
            }
        }
    }

    /**
     * Draws bars; a bar with a second color is split into two stacked parts by its fraction.
     */
    private void drawBars(Dimension dim, Graphics2D g, ArrayList<Bar> dBars) {
        int absY = dim.height - y;
        int nBars = dBars.size();

        for (int i = 0; i < nBars; ++i) {
            Bar bar = dBars.get(i);
            if (bar.secondColor == null) {
                final Color c = bar.color;
                g.setColor(applyBarHighlight(c));
                // Integer division scales height against scale: height 50, barsHeight 60 and scale
                // 120 give 3000 / 120 = 25 pixels.
                int h = (bar.height * barsHeight / scale);
                g.fillRect(
                        bar.xIndex + x,
                        absY - h,
                        barWidth,
                        h);
            } else {
                Color color1 = bar.color;
                Color color2 = bar.secondColor;
                double fraction1 = bar.fraction;
                double fraction2 = 1 - bar.fraction;

                // Each part is truncated separately, so with fraction 0.3 the same bar gives 7 +
                // 17 = 24 pixels, one fewer than the plain bar. The first colour is stacked above
                // the second.
                int h1 = (int) (bar.height * (barsHeight * fraction1) / scale);
                int h2 = (int) (bar.height * (barsHeight * fraction2) / scale);

                g.setColor(applyBarHighlight(color1));
                g.fillRect(
                        bar.xIndex + x,
                        absY - h1 - h2,
                        barWidth,
                        h1);

                g.setColor(applyBarHighlight(color2));
                g.fillRect(
                        bar.xIndex + x,
                        absY - h2,
                        barWidth,
                        h2);
            }
        }
    }

    @Override
    public double getRowHeightPx() {
        // Zero rows return 1 rather than dividing by zero; without dataProvider the height is
        // split evenly, so 500 pixels over 100 rows give 5.0.
        if (rowCount == 0) {
            return 1;
        }
        return dataProvider == null ? (double) height / rowCount
                : new BarGeometry(dataProvider, height, rowCount).getBarWidth();
    }

    @Override
    public void setHighlightedCircles(boolean highlight) {
        highlightedCircles = highlight;
    }

    @Override
    public void setHighlightedBars(boolean highlight) {
        highlightedBars = highlight;
    }

    private Color applyBarHighlight(Color c) {
        // Brightens every bar while highlightedBars is set, independently of highlightX.
        return highlightedBars ? c.brighter() : c;
    }

    private Color applyDotHighlight(Color c) {
        return highlightedCircles ? c.brighter() : c;
    }

    @Override
    public int getPixelScoreBar(int px, int py) {
        // Returns 0 for no hit, otherwise the best score over history and live bars, where a
        // higher score means a closer bar.
        if (!visible || rowCount == 0 || !barsVisible) {
            return 0;
        }

        int res = 0;
        for (Bar bar : bars) {
            res = Math.max(res, scoreBar(px, py, bar));
        }
        for (Bar bar : stableBars) {
            res = Math.max(res, scoreBar(px, py, bar));
        }
        return res;
    }

    private int scoreBar(int px, int py, Bar bar) {
        int left = bar.xIndex + x;
        int right = left + barWidth;
        // Bars are tested in layer coordinates, with bottom equal to height and the same scaled
        // height that drawBars uses.
        int absHeight = (bar.height * barsHeight / scale);
        int top = height - absHeight;
        int bottom = top + absHeight;
        int negScore = Utils.sumDistances(
                left, right, top, bottom, px, py);
        // A distance above barTolerance scores 0; otherwise the score counts down from
        // barTolerance + 1, so tolerance 5 and distance 2 score 4.
        return negScore > barTolerance ? 0
                : (1 + barTolerance - negScore);
    }

    private int scoreDot(Dot dot, BarGeometry geom, int px, int py) {
        // The horizontal position is the raw xIndex, without the x offset that drawDots adds; the
        // vertical position uses the same row interpolation as drawing.
        int left = dot.xIndex;
        int roundedValue = (int) dot.value;
        double frac = dot.value - roundedValue;
        double y2 = geom.indexToCenter(roundedValue) * (1 - frac)
                + geom.indexToCenter(roundedValue + 1) * frac;
        double top = height - y2;

        // Distance from center, truncated to whole pixels
        double dist = (int) Math.sqrt((left - px) * (left - px) + (top - py) * (top - py));
        // negScore is the distance beyond the rim; inside the dot it is negative and the score
        // caps at circleTolerance + 1. With tolerance 4 and radius 3, distance 5 scores 3,
        // distance 1 scores 5 and distance 10 scores 0.
        int negScore = (int) Math.round(dist - dot.radius);
        return negScore > circleTolerance ? 0
                : 1 + Math.min(circleTolerance, circleTolerance - negScore);
    }

    @Override
    public int getPixelScoreCircle(int px, int py) {
        if (rowCount == 0 || !visible || !circlesVisible) {
            return 0;
        }

        int res = 0;
        // One geometry object serves every dot in both lists.
        BarGeometry geom = new BarGeometry(dataProvider, height, rowCount);
        for (Dot dot : trades) {
            res = Math.max(res, scoreDot(dot, geom, px, py));
        }
        for (Dot dot : stableTrades) {
            res = Math.max(res, scoreDot(dot, geom, px, py));
        }
        return res;
    }

    @Override
    public void setBarTolerance(int tolerance) {
        barTolerance = tolerance;
    }

    @Override
    public void setCircleTolerance(int tolerance) {
        circleTolerance = tolerance;
    }

    @Override
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public void setFontSize(int fontSize) {
        // Caps the height of the scale label drawn by paintContent.
        this.fontSize = fontSize;
    }
}
