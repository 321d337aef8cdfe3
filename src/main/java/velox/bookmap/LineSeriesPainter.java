/*
 * Draws polylines and icon markers over a vertical axis divided into barCount rows. setData turns
 * the caller's row indices, which count from the top, into bottom-up indices and replaces all
 * series and markers. setColors sets the line colors and must run before markers are painted,
 * since it fills the icon table. paint draws each series' solid path and the markers, while
 * paintContent draws only each series' final segment with a dashed stroke; both map a row index to
 * a pixel row through BarGeometry applied to the layer height.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

public class LineSeriesPainter extends BaseLayer implements DataLayer {

    /**
     * One icon placed at an x offset and a bottom-up row index; imageKey selects the icon from
     * markerImages.
     */
    class Marker {
        private Marker(int xPos, int yPos, int imageKey) {
            this.xPos = xPos;
            this.yPos = yPos;
            this.imageKey = imageKey;
        }

        private final int xPos;
        private final int yPos;
        private final int imageKey;
    }

    class Series {

        private Series(int[] xValues, int[] yIndices, boolean positive, int dashStyle, boolean thick, int maxIndex) {
            this.positive = positive;
            this.dashStyle = dashStyle;
            this.thick = thick;
            int count = xValues.length;
            assert count == yIndices.length;
            for (int i = 0; i < count; i++) {
                this.xValues.add(xValues[i]);
                // Flips the index: with maxIndex 10, input 2 becomes 7 and input 0 becomes 9, the
                // top row.
                this.yIndices.add(maxIndex - yIndices[i] - 1);
            }
        }

        private final ArrayList<Integer> xValues = new ArrayList<>();
        private final ArrayList<Integer> yIndices = new ArrayList<>();
        private final boolean positive;
        private final int dashStyle;
        private final boolean thick;
    }

    private int barCount = 0;
    private int lineWidth = 1;

    private Color positiveColor;
    private Color negativeColor;

    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<Series> series = new ArrayList<>();
    /**
     * Keys 0–3 hold the cancel, place, execute and side-dot icons built with true, and keys 4–7
     * the same icons built with false; marker keys outside 0–7 find no image.
     */
    private final HashMap<Integer, BufferedImage> markerImages = new HashMap<>();

    static OrderIconCache imageFactory = new OrderIconCache();

    public LineSeriesPainter() {
        super(0, 0, 1, 1);
    }

    @Override
    public void setColors(Color positiveColor, Color negativeColor) {
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
        markerImages.put(0, imageFactory.cancelIcon(true));
        markerImages.put(1, imageFactory.placeIcon(true));
        markerImages.put(2, imageFactory.executeIcon(true));
        markerImages.put(3, imageFactory.sideDot(true));
        markerImages.put(4, imageFactory.cancelIcon(false));
        markerImages.put(5, imageFactory.placeIcon(false));
        markerImages.put(6, imageFactory.executeIcon(false));
        markerImages.put(7, imageFactory.sideDot(false));
    }

    @Override
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public void setData(int barCount, int[][] seriesXValues, int[][] seriesYIndices, boolean[] seriesPositive,
                        int[] seriesDashes, boolean[] seriesThick,
                        int[] markerImageKeys, int[] markerXs, int[] markerYs) {
        // Per-series and per-marker arrays must have matching lengths; the asserts check this only
        // when assertions are enabled.
        this.barCount = barCount;

        int markerCount = markerImageKeys.length;
        assert markerCount == markerXs.length;
        assert markerCount == markerYs.length;

        int seriesCount = seriesXValues.length;
        assert seriesCount == seriesYIndices.length;
        assert seriesCount == seriesPositive.length;
        assert seriesCount == seriesDashes.length;
        assert seriesCount == seriesThick.length;

        markers.clear();
        for (int i = 0; i < markerCount; i++) {
            // Same top-to-bottom flip as in Series.
            int yPos = barCount - markerYs[i] - 1;
            markers.add(new Marker(markerXs[i], yPos, markerImageKeys[i]));
        }

        series.clear();
        for (int i = 0; i < seriesCount; i++) {
            int[] xValues = seriesXValues[i];
            int[] yIndices = seriesYIndices[i];
            series.add(new Series(xValues, yIndices, seriesPositive[i], seriesDashes[i], seriesThick[i], barCount));
        }
    }

    @Override
    public void onChange() {
    }

    @Override
    public void paint(Dimension dim, Graphics2D g) {
        if (!this.visible) {
            return;
        }

        // dim.height - y - 1 is the layer's bottom pixel row; row positions are measured upward
        // from it.
        final int yBase = dim.height - this.y - 1;
        super.paint(dim, g);
        if (barCount != 0) {
            // The layer height is passed as the width, so each of the barCount rows gets an equal
            // vertical band; spacing follows the dataProvider flag.
            final BarGeometry geom = new BarGeometry(dataProvider, height, barCount);

            for (int j = 0; j < series.size(); j++) {
                Series s = series.get(j);

                g.setColor(s.positive ? positiveColor : negativeColor);
                int count = s.xValues.size();

                if (count >= 2) {
                    g.setStroke(new BasicStroke(lineWidth));
                    Path2D path = new Path2D.Double();
                    // The loop stops before the last point; the segment into it is drawn by
                    // paintContent with a dashed stroke.
                    for (int i = 0; i < count - 1; i++) {
                        int xStart = s.xValues.get(i) + x;
                        int yStart = yBase - geom.indexToCenter(s.yIndices.get(i));
                        if (i == 0) {
                            path.moveTo(xStart, yStart);
                        } else {
                            path.lineTo(xStart, yStart);
                        }
                    }
                    g.draw(path);
                }
            }

            for (int i = 0; i < markers.size(); i++) {
                Marker m = markers.get(i);
                BufferedImage image = markerImages.get(m.imageKey);
                // Centers the icon on the marker's x and on its row's center.
                g.drawImage(image,
                        m.xPos + x - image.getWidth() / 2,
                        yBase - geom.indexToCenter(m.yPos) - image.getHeight() / 2, null);
            }
        }
    }

    @Override
    public void paintContent(Dimension dim, Graphics2D g) {
        if (!this.visible) {
            return;
        }

        super.paintContent(dim, g);
        final int yBase = dim.height - this.y - 1;
        super.paintContent(dim, g);
        if (barCount != 0) {
            final BarGeometry geom = new BarGeometry(dataProvider, height, barCount);

            for (int j = 0; j < series.size(); j++) {
                Series s = series.get(j);

                g.setColor(s.positive ? positiveColor : negativeColor);
                int count = s.xValues.size();

                if (count >= 2) {
                    // Thick series get one extra pixel; dashStyle 1 uses the six-value dash
                    // pattern, and any other value uses equal 16-pixel dashes and gaps.
                    Stroke stroke = new BasicStroke(lineWidth + (s.thick ? 1 : 0), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
                            s.dashStyle == 1 ? new float[] {0, 12, 8, 4, 8, 0} : new float[] {16, 16}, 0);
                    g.setStroke(stroke);
                    int xStart = s.xValues.get(count - 2) + x;
                    int yStart = yBase - geom.indexToCenter(s.yIndices.get(count - 2));
                    int xEnd = s.xValues.get(count - 1) + x;
                    int yEnd = yBase - geom.indexToCenter(s.yIndices.get(count - 1));
                    // The segment is skipped if either end lies below the layer's bottom row, that
                    // is, at a y larger than yBase.
                    if (yStart <= yBase && yEnd <= yBase) {
                        g.drawLine(xEnd, yEnd, xStart, yStart);
                    }
                }
            }
        }
    }

}
