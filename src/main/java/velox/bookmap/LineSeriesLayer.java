/*
 * Keeps a data series as run-length points and paints it as a stepped line. addData merges
 * consecutive equal values of one color into a point whose column moves forward and attaches
 * values flagged in skippedNull as vertical moves at one column; moveContent and removeLast shift
 * or trim columns as the chart scrolls. paint draws the history with the left width and pattern,
 * paintContent extends the last value to the right edge with the right ones, and the hit test and
 * getLastYPixel share the value-to-pixel mapping. Every paint path returns while dataCount is
 * zero, so reset(int) must come first.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LineSeriesLayer extends BaseLayer implements DataSeries {

    /**
     * One run: column is the last column it covers, and yValues with colors are parallel lists
     * whose entries after the first are drawn as vertical moves at that column.
     */
    public static class SeriesPoint {

        public int column;
        public ArrayList<Double> yValues = new ArrayList<Double>();
        public ArrayList<Color> colors = new ArrayList<Color>();

        public SeriesPoint(int column, double yValue, Color color) {
            this.column = column;

            yValues.add(yValue);
            colors.add(color);
        }

        public double lastValue() {
            return yValues.isEmpty() ? Double.NaN : yValues.get(yValues.size() - 1);
        }

        public Color lastColor() {
            return colors.isEmpty() ? Color.BLACK : colors.get(colors.size() - 1);
        }

        public double firstValue() {
            return yValues.isEmpty() ? Double.NaN : yValues.get(0);
        }

        public Color firstColor() {
            return colors.isEmpty() ? Color.BLACK : colors.get(0);
        }

        /**
         * True only for a point holding exactly one value equal to v, NaN matching NaN; addData
         * uses it to decide whether a value extends this point.
         */
        public boolean matchesSingleValue(double v) {
            if (yValues.size() == 1) {
                Double curY = yValues.get(0);
                if (Double.isNaN(v)) {
                    return Double.isNaN(curY);
                } else if (v == curY) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "Point [x=" + column + ", listY=" + yValues + "]";
        }
    }

    protected Map<String, Color> colorByName = new HashMap<String, Color>();
    protected int dataCount;
    protected int lastX;
    protected final ArrayList<SeriesPoint> points = new ArrayList<SeriesPoint>();
    protected Color color = Color.BLACK;
    protected int leftLineWidth = 1;
    protected int rightLineWidth = 1;
    /**
     * 16-bit dash patterns read from the top bit, each bit worth patternScale pixels; 0xFFFF is
     * solid and 0 turns that side off.
     */
    protected short leftPattern = (short) 0xFFFF;
    protected short leftPatternScale = 1;
    protected short rightPattern = (short) 0xFF00;
    protected short rightPatternScale = 2;
    private int tolerance = 3;
    /**
     * Start offset of the history line, kept below 16 * leftPatternScale, the total length of the
     * dash array createDashStroke builds for the left pattern.
     */
    protected int scrollOffset = 0;
    private boolean highlighted = false;

    public LineSeriesLayer() {
        this(0, 0, 1, 1);
    }

    private LineSeriesLayer(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setLabelColor(String label, Color color) {
        colorByName.put(label, color);
    }

    @Override
    public int getLeftLineWidth() {
        return leftLineWidth;
    }

    @Override
    public int getRightLineWidth() {
        return rightLineWidth;
    }

    @Override
    public void setLineWidth(int leftLineWidth, int rightLineWidth) {
        // The left width is used by paint for the history line, the right one by paintContent for
        // the extension.
        this.leftLineWidth = leftLineWidth;
        this.rightLineWidth = rightLineWidth;
    }

    @Override
    public void setLineStyle(short leftPattern,
            short leftPatternScale,
            short rightPattern,
            short rightPatternScale) {
        this.leftPattern = leftPattern;
        this.leftPatternScale = leftPatternScale;
        this.rightPattern = rightPattern;
        this.rightPatternScale = rightPatternScale;
    }

    @Override
    public void reset(int dataCount) {
        this.dataCount = dataCount;
        points.clear();
        lastX = -1;
    }

    @Override
    public void addData(double[] y) {
        addNamedData(y, null);
    }

    public void addNamedData(double[] y, String[] names) {
        boolean[] skippedNull = new boolean[y.length];
        Arrays.fill(skippedNull, false);
        addData(y, skippedNull, names);
    }

    @Override
    public void removeLast() {
        if (points.isEmpty()) {
            return;
        }
        int i = points.size() - 1;
        // Dropping the last column moves the last run's end back one; a run reaching below 0
        // clears everything, and one landing on the previous point's column is removed.
        points.get(i).column--;
        if (points.get(i).column < 0) {
            points.clear();
        } else if (points.size() >= 2) {
            if (points.get(i).column == points.get(i - 1).column) {
                // Combine
                points.remove(i);
            }
        }
    }

    @Override
    public void moveContent(int diff) {
        super.moveContent(diff);

        if (diff == 0) {
            return;
        }
        int size = points.size();
        int removedAt = 0;
        // Columns ascend, so points at or left of column 0 form a prefix, and that many are
        // removed from the front.
        for (int i = 0; i < size; i++) {
            points.get(i).column -= diff;
            if (points.get(i).column <= 0) {
                removedAt++;
            }
        }

        points.subList(0, removedAt).clear();

        scrollOffset += diff;
        scrollOffset %= 16 * leftPatternScale;
    }

    private Color applyHighlight(Color c) {
        return highlighted ? c.brighter() : c;
    }

    @Override
    public void paint(Dimension dimension, Graphics2D g) {
        if (!visible) {
            return;
        }

        final int curHeight = dimension.height - y - 1;

        if (dataCount == 0 || points.isEmpty() || leftPattern == 0) {
            return;
        }

        Shape clip = g.getClip();
        g.setClip(new Rectangle(0, 0, width, curHeight));

        final BarGeometry geometry = new BarGeometry(dataProvider, height,
                dataCount);

        Color curColor = color;
        g.setColor(applyHighlight(color));
        g.setStroke(createDashStroke(leftLineWidth, leftPattern,
                leftPatternScale));
        boolean pathOn = false;
        Path2D p = new Path2D.Double();

        int x0 = geometry.indexToCenter(0);
        // Pixels per unit value: with row centers at 5 and 995 over 100 rows it is 10, and
        // toPixelY maps 3.5 to curHeight - 40, so larger values sit higher.
        double stepWidth = (geometry.indexToCenter(dataCount - 1) - x0)
                / (double) (dataCount - 1);

        // The first value is drawn from the left edge, moved back by scrollOffset, to the first
        // point's column; the loop then skips that value.
        int prevX = x - scrollOffset;

        int curX = x + points.get(0).column;
        if (!Double.isNaN(points.get(0).firstValue())) {
            pathOn = true;
            curColor = points.get(0).firstColor();
            g.setColor(applyHighlight(curColor));
            double firstY = toPixelY(curHeight, x0, stepWidth,
                    points.get(0).firstValue());
            p.moveTo(prevX, firstY);
            p.lineTo(curX, firstY);
        }

        prevX = curX;

        for (int i = 0; i < points.size(); i++) {

            for (int k = i == 0 ? 1 : 0; k < points.get(i).yValues.size(); k++) {
                curX = x + points.get(i).column;
                double y = toPixelY(curHeight, x0, stepWidth,
                        points.get(i).yValues.get(k));

                // Each value adds a vertical join at prevX and a horizontal step to its own
                // column; later values in a point have prevX equal to curX, so they add only
                // vertical moves.
                if (!Double.isNaN(y)) {
                    // A color change closes the path with its join, draws it and restarts at the
                    // same spot in the new color; a NaN value ends the path, leaving a gap.
                    if (!points.get(i).colors.get(k).equals(curColor)) {
                        if (pathOn) {
                            p.lineTo(prevX, y);
                            g.draw(p);
                            pathOn = false;
                        }
                        curColor = points.get(i).colors.get(k);
                        g.setColor(applyHighlight(curColor));
                    }
                    if (!pathOn) {
                        p = new Path2D.Double();
                        pathOn = true;
                        p.moveTo(prevX, y);
                    } else {
                        p.lineTo(prevX, y);
                    }
                    p.lineTo(curX, y);
                } else if (pathOn) {
                    g.draw(p);
                    pathOn = false;
                }
                prevX = curX;
            }
        }
        if (pathOn) {
            g.draw(p);
            pathOn = false;
        }

        g.setClip(clip);
    }

    @Override
    public void paintContent(Dimension dimension, Graphics2D g) {
        if (!visible) {
            return;
        }

        final int curHeight = dimension.height - y - 1;

        if (dataCount == 0 || points.isEmpty()) {
            return;
        }

        Shape clip = g.getClip();
        g.setClip(new Rectangle(0, 0, width, curHeight));

        final BarGeometry geometry = new BarGeometry(dataProvider, height,
                dataCount);

        g.setColor(applyHighlight(color));

        int x0 = geometry.indexToCenter(0);
        double stepWidth = computeStepWidth(geometry, x0);

        SeriesPoint last = points.get(points.size() - 1);
        if (!Double.isNaN(last.lastValue())) {
            // compute start y
            int lastNewX = x + last.column;
            int paintEndX = x + width;
            int diy = x0
                    + (int) (stepWidth * last.lastValue());
            int dy = curHeight - diy;
            g.setColor(applyHighlight(last.lastColor()));
            // If the last run ends left of lastX, the stretch from lastX is first drawn with the
            // left pattern and the right-pattern line starts at lastX instead.
            if (lastNewX < lastX) {
                // paint threw unseen section
                if (leftPattern != 0) {
                    g.setStroke(createDashStroke(leftLineWidth, leftPattern,
                            leftPatternScale));
                    g.drawLine(lastX, dy, paintEndX, dy);
                }
                lastNewX = lastX;
            }
            if (rightPattern != 0) {
                g.setStroke(createDashStroke(rightLineWidth, rightPattern,
                        rightPatternScale));
                // Drawing from paintEndX leftwards starts the dash pattern at the right edge,
                // since the dash phase begins at a line's first point.
                g.drawLine(paintEndX, dy, lastNewX + 1, dy);
            }
        }

        g.setClip(clip);
    }

    @Override
    public void addData(double[] y, boolean[] skippedNull, String[] names) {
        if (y.length == 0) {
            return;
        }
        if (names != null && names.length != y.length
                || y.length != skippedNull.length) {
            throw new RuntimeException(
                    "All arrays should have same size: " + y.length + " "
                            + skippedNull.length + " "
                            + (names == null ? "null" : names.length));
        }

        SeriesPoint curPoint = points.isEmpty() ? null
                : points.get(points.size() - 1);

        // New values start one column after the last point, or at 0 when there is none.
        int x = points.isEmpty() ? 0 : points.get(points.size() - 1).column + 1;
        boolean lastWithNoPoints = false;

        for (int i = 0; i < y.length; i++) {
            Color curColor = names == null ? color
                    : colorByName.getOrDefault(names[i], color);

            // A flagged value does not advance the column: it joins the current point as a
            // vertical move, or starts the first point.
            if (skippedNull[i]) {

                if (curPoint == null) {
                    curPoint = new SeriesPoint(x, y[i], curColor);
                    points.add(curPoint);
                    continue;
                }
                // A run just extended in this call is split: it ends one column earlier and a new
                // point at its last column, holding its value, takes the extra values. y = {5, 5,
                // 5, 5, 7} with only 7 flagged gives a run ending at 2 and a point at 3 holding 5
                // and 7. At i = 0 lastWithNoPoints is false, so i - 1 is never read.
                if (lastWithNoPoints && !skippedNull[i - 1]) {
                    SeriesPoint p = new SeriesPoint(curPoint.column, curPoint.lastValue(),
                            curPoint.lastColor());
                    curPoint.column--;
                    points.add(p);
                    curPoint = p;
                }
                curPoint.colors.add(curColor);
                curPoint.yValues.add(y[i]);
                continue;
            }

            // A value starts a new point unless it equals the current single value in the same
            // color; then the point's column moves to x, lengthening the run.
            if (curPoint == null || !curPoint.lastColor().equals(curColor)
                    || !curPoint.matchesSingleValue(y[i])) {
                curPoint = new SeriesPoint(x, y[i], curColor);
                points.add(curPoint);
                lastWithNoPoints = false;
            } else {
                curPoint.column = x;
                lastWithNoPoints = true;
            }
            x++;
        }
    }

    @Override
    public void onChange() {
    }

    private double toPixelY(final int curHeight, int x0,
            final double stepWidth, double y0) {
        if (Double.isNaN(y0)) {
            return Double.NaN;
        }
        double pixelY = curHeight - (x0 + (int) (stepWidth * y0));
        return pixelY;
    }

    // Builds a dash array from a 16-bit on/off pattern, most significant bit first
    public static BasicStroke createDashStroke(final int width, short pattern,
            short patternScale) {
        if (pattern == (short) 0xFFFF) {
            return new BasicStroke(width);
        }

        // Each bit adds patternScale to the current run and a flip starts a new one, beginning
        // with an on run; a trailing zero keeps on/off pairs. 0xFF00 at scale 2 gives {16, 16},
        // and the runs always total 16 * patternScale.
        ArrayList<Float> dashes = new ArrayList<Float>();
        dashes.add(0f);
        boolean lastOn = true;
        short mask = (short) 0b1000_0000_0000_0000;
        for (int i = 0; i < 16; i++) {
            final boolean on = (pattern & mask) != 0;
            if (on != lastOn) {
                dashes.add(0f);
                lastOn = on;
            }
            int pos = dashes.size() - 1;
            dashes.set(pos, dashes.get(pos) + patternScale);

            // mask is a negative short, so it is cut to 16 bits before shifting; shifting the
            // sign-extended int would keep the top bits set.
            mask = (short) ((mask & 0xFFFF) >> 1);
        }
        if (lastOn) {
            dashes.add(0f);
        }

        float[] dashesArr = DrawingArrays.toArray(dashes);

        // A pattern starting with an off bit leaves a zero-length first dash, and phase 1 starts
        // inside the following gap.
        return new BasicStroke(width,
                BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_BEVEL,
                0,
                dashesArr,
                dashesArr[0] == 0 ? 1 : 0);
    }

    private double computeStepWidth(final BarGeometry geometry, double x0) {
        return (geometry.indexToCenter(dataCount - 1) - x0)
                / (double) (dataCount - 1);
    }

    @Override
    public int getDataInPixelScore(int px, int py) {
        if (dataCount == 0 || points.isEmpty() || !visible) {
            return 0;
        }

        double cnY = Double.NaN;
        BarGeometry geometry = new BarGeometry(dataProvider, height, dataCount);

        int x0 = geometry.indexToCenter(0);
        double stepWidth = computeStepWidth(geometry, x0);

        // px is compared with point columns directly; the first point reaching it is scored with
        // its last value and the next point's, and past the last point the last value is used
        // alone.
        for (int i = 0; i < points.size(); i++) {
            SeriesPoint curPoint = points.get(i);
            cnY = curPoint.lastValue();
            if (curPoint.column >= px) {
                double nnY = Double.NaN;
                if (i < points.size() - 1) {
                    nnY = points.get(i + 1).lastValue();
                }
                return pixelScore(x0, stepWidth, px, py, curPoint.column, cnY,
                        nnY);
            }
        }

        return pixelScore(x0, stepWidth, px, py, 0, cnY, Double.NaN);
    }

    private int pixelScore(int x0, double stepWidth, int px, int py, int cn,
            double cnY, double nnY) {
        if (Double.isNaN(cnY)) {
            return 0;
        }
        double cpY = height - (x0 + (int) (stepWidth * cnY));
        int yDiff = (int) Math.abs(cpY - py);
        // With tolerance 3, a pixel 1 off scores 3 and 4 off scores 0; score2 covers a py strictly
        // between this and the next value, within one column, where the vertical join is drawn.
        int score1 = yDiff > tolerance ? 0 : tolerance + 1 - yDiff;

        int score2 = 0;

        if (!Double.isNaN(nnY)) {
            double npY = height - (x0 + (int) (stepWidth * nnY));

            if ((py - cpY) * ((double) py - npY) < 0) {
                int xDiff = Math.abs(cn - px);

                score2 = xDiff > 1 ? 0 : tolerance + 1 - xDiff;
            }
        }

        return Math.max(score1, score2);
    }

    @Override
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public void setHighlighted(boolean value) {
        this.highlighted = value;
    }

    @Override
    public int getLastYPixel() {
        if (dataCount == 0 || points.isEmpty()) {
            return -1;
        }

        BarGeometry geometry = new BarGeometry(dataProvider, height, dataCount);

        int x0 = geometry.indexToCenter(0);
        double stepWidth = computeStepWidth(geometry, x0);

        SeriesPoint lastPoint = points.get(points.size() - 1);
        double price = lastPoint.lastValue();
        if (!Double.isNaN(price)) {
            // Same mapping as the hit test, measured from height; -1 means no data or a NaN last
            // value.
            int lastPointY = height - (x0 + (int) (stepWidth * price));
            return Math.round(lastPointY);
        }

        return -1;
    }
}
