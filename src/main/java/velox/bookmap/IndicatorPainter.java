/*
 * Draws user indicators as stepped lines with optional icons over a vertical scale of nPoints bar
 * indices, and picks which indicator lies under a cursor. Entries are created or restyled by id
 * through setIndicator or addIndicator, then filled by setIndicatorPoints. paint and paintContent
 * map each value through BarGeometry's index centers. getDataInPixelScore stores the best-scoring
 * id in lastHighScoredIndicatorId, which setIndicator, setHighlighted, getColor, getTitle and
 * getLastYPixel all read. Nothing is drawn or scored until reset has set a nonzero nPoints.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IndicatorPainter extends BaseLayer implements UserIndicatorApi {
    /**
     * Indicator entries keyed by caller id; iteration order of this HashMap decides ties in
     * getDataInPixelScore.
     */
    final private HashMap<Integer, IndicatorEntry> indicators = new HashMap<>();

    /**
     * Per-indicator style and points; lineWidth/lineColor and the highlight pair are the effective
     * values, recomputed from the base/bright fields whenever the highlighted id changes.
     */
    static class IndicatorEntry {
            
        short dashOn;
        short dashOff;
        int lineWidth;
        Color lineColor;
        short highlightDashOn;
        short highlightDashOff;
        int highlightLineWidth;
        Color highlightLineColor;
        BufferedImage icon;
        int iconOffsetX;
        int iconOffsetY;
        
        /**
         * Parallel to ys: each x is a pixel offset added to the layer's left edge when drawn.
         */
        final ArrayList<Integer> xs = new ArrayList<>();
        /**
         * Values in bar-index units, so 2.5 lands halfway between the centers of indices 2 and 3;
         * NaN marks a gap in the line.
         */
        final ArrayList<Double> ys = new ArrayList<>();
        
        Color baseColor;
        Color brightColor;
        int baseWidth;
        int highlightBaseWidth;
        String title;

        private IndicatorEntry() {
        }
        
    }
    
    
    /**
     * Number of indices on the vertical scale; 0 suppresses painting and makes every score 0.
     */
    private int nPoints;
    /**
     * Right end of the trailing horizontal segments; reset sets it to -1, and it stays there until
     * expand is called.
     */
    private int requestedWidth;

    public IndicatorPainter() {
        this(0,0,1,1);
    }

    private IndicatorPainter(int left, int bottom, int width, int height) {
        super(left, bottom, width, height);
    }

    @Override
    public void reset(int nPoints) {
		this.nPoints = nPoints;
        this.requestedWidth = -1;
    }
    
    @Override
    public void expand(int newWidth) {
        this.requestedWidth = newWidth;
    }
    
    @Override
    public void paint(Dimension parent, Graphics2D g) {
        if (!visible) return;

		int top = parent.height - this.y - 1;

        if (nPoints == 0) return;
        
        BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nPoints);

        // Values are scaled linearly between the centers of the first and last index: with baseY
        // 5, topY 95 and nPoints 10, step is 10 and a value of 2.5 is 30 pixels from the
        // reference. With nPoints 1 the step is 0/0, NaN, and (int) of NaN is 0, so every value
        // maps to baseY.
        int baseY = barGeometry.indexToCenter(0);
        int topY = barGeometry.indexToCenter(nPoints - 1);
        double step = (double)(topY - baseY) / (double)(nPoints - 1);

        for (IndicatorEntry e : indicators.values()) {
            assert e.xs.size() == e.ys.size();
            int n = Math.min(e.xs.size(), e.ys.size());
            if (n > 0) {
                if (e.dashOn != 0) {
                    g.setColor(e.lineColor);
                    g.setStroke(LineSeriesLayer.createDashStroke(e.lineWidth, e.dashOn, e.dashOff));

                    Path2D path = new Path2D.Double();
                    int lastX = this.x + e.xs.get(0);
                    int lastY = top - (baseY + (int)(step * e.ys.get(0)));
                    // Starting as false makes the first iteration move the pen instead of drawing
                    // from the path's start point.
                    boolean lastValue = false;
                    path.moveTo(lastX, lastY);
                    for (int i = 0; i < n; i++) {
                        int x = e.xs.get(i);
                        double y = e.ys.get(i);
                        int currentX = this.x + x;
                        int currentY = top - (baseY + (int)(step * y));
                        boolean currentValue = !Double.isNaN(y);

                        // Each point is drawn as a step: a horizontal run at the previous value up
                        // to this x, then a vertical jump to the new value. A NaN on either side
                        // turns these into pen moves, which breaks the line.
                        if (lastValue) {
                            path.lineTo(currentX, lastY);
                        } else {
                            path.moveTo(currentX, lastY);
                        }

                        if (lastValue && currentValue) {
                            path.lineTo(currentX, currentY);
                        } else {
                            path.moveTo(currentX, currentY);
                        }

                        lastY = currentY;
                        lastValue = currentValue;
                    }
                    // Carries the last valid value on horizontally to requestedWidth.
                    if (lastValue) path.lineTo(this.x + this.requestedWidth, lastY);
                    
                    g.draw(path);
                }

                if (e.icon != null) {
                    for (int i = 0; i < n; i++) {
                        int x = e.xs.get(i);
                        double y = e.ys.get(i);
                        // Icons skip points at x 0 or with NaN values.
                        if (x > 0 && !Double.isNaN(y)) {
                            int currentX = this.x + e.xs.get(i);
                            double currentY = top - (baseY + (int)(step * e.ys.get(i)));
                            // Places the icon's bottom edge iconOffsetY pixels above the point;
                            // the 0.5 rounds the final position to the nearest pixel.
                            int iconY = -(e.icon.getHeight() + e.iconOffsetY);
                            g.drawImage(e.icon, currentX + e.iconOffsetX, (int)(currentY + iconY + 0.5), null);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void paintContent(Dimension parent, Graphics2D g) {
        if (!visible) return;

		int top = parent.height - this.y - 1;

        if (nPoints == 0) return;
        
        BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nPoints);

        int baseY = barGeometry.indexToCenter(0);
        int topY = barGeometry.indexToCenter(nPoints - 1);
        double step = (double)(topY - baseY) / (double)(nPoints - 1);

        for (IndicatorEntry e : indicators.values()) {
            assert e.xs.size() == e.ys.size();
            int n = Math.min(e.xs.size(), e.ys.size());
            if (n > 0) {
                if (e.highlightDashOn != 0) {
                    g.setColor(e.highlightLineColor);
                    g.setStroke(LineSeriesLayer.createDashStroke(e.highlightLineWidth, e.highlightDashOn, e.highlightDashOff));
                    
                    // Only the latest value is extended, from the layer's right edge out to
                    // requestedWidth, as a horizontal highlight line.
                    double y = e.ys.get(e.ys.size() - 1);
                    boolean yValue = !Double.isNaN(y);
                    if (yValue) {
                        int currentY = top - (baseY + (int)(step * y));
                        g.drawLine(this.x + width, currentY, this.x + requestedWidth, currentY);
                    }

                }

            }
        }

    }

    @Override
    public void onChange() {
    }
    
    public void setIndicator(
            int id,
            short dashOn,
            short dashOff,
            int lineWidth,
            Color lineColor,
            short highlightDashOn,
            short highlightDashOff,
            int highlightLineWidth, 
            Color highlightLineColor,
            BufferedImage icon,
            int iconOffsetX,
            int iconOffsetY) {
        // An existing entry keeps its points and title; only its style fields are overwritten.
        indicators.putIfAbsent(id, new IndicatorEntry());
        IndicatorEntry e = indicators.get(id);
        
        e.dashOn = dashOn;
        e.dashOff = dashOff;

        e.highlightDashOn = highlightDashOn;
        e.highlightDashOff = highlightDashOff;

        e.icon = icon;
        e.iconOffsetX = iconOffsetX;
        e.iconOffsetY = iconOffsetY;

        e.baseColor = lineColor;
        // lineColor must be non-null, since brighter() is called on it.
        e.brightColor = lineColor.brighter();
        e.baseWidth = lineWidth;
        // The highlighted style is one pixel wider than the base width and uses the brightened
        // color.
        e.highlightBaseWidth = lineWidth + 1;
        
        // Keeps a restyled entry consistent with the current selection, so re-registering the
        // highlighted id does not drop its bright style.
        if (id == getLastHighScoredIndicatorId() && highlighted) {
            e.lineWidth = e.highlightBaseWidth;
            e.lineColor = e.brightColor;
            e.highlightLineWidth = e.highlightBaseWidth;
            e.highlightLineColor = e.brightColor;
        } else {
            e.lineWidth = e.baseWidth;
            e.lineColor = e.baseColor;
            e.highlightLineWidth = e.baseWidth;
            e.highlightLineColor = e.baseColor;
		}
	}

    @Override
    public void addIndicator(
            int id, 
            short dashOn, 
            short dashOff, 
            int lineWidth, 
            Color lineColor, 
            short highlightDashOn,
            short highlightDashOff,
            int highlightLineWidth, 
            Color highlightLineColor, 
            BufferedImage icon, 
            int iconOffsetX, 
            int iconOffsetY, 
            String name) {
        setIndicator(id, dashOn, dashOff, lineWidth, lineColor, highlightDashOn, highlightDashOff, highlightLineWidth,
                highlightLineColor, icon, iconOffsetX, iconOffsetY);
        // The title is set after setIndicator so that the entry already exists.
        indicators.get(id).title = name;
    }
    
    @Override
    public void setIndicatorPoints(int id, ArrayList<Integer> xs, ArrayList<Double> ys) {
        // The id must already be registered: an unknown id gives a null entry, and the clear call
        // throws NullPointerException when assertions are off.
        IndicatorEntry e = indicators.get(id);
        assert e != null;
        e.xs.clear();
        e.xs.addAll(xs);
        e.ys.clear();
        e.ys.addAll(ys);
    }

    @Override
    public void resetIndicatorPoints() {
        for (IndicatorEntry e : indicators.values()) {
            e.xs.clear();
            e.ys.clear();
        }
    }

    @Override
    public Color getColor() {
        // Falls back to black when no indicator is selected (id -1) or the id is not registered.
        return indicators.get(getLastHighScoredIndicatorId()) == null ? Color.BLACK : indicators.get(getLastHighScoredIndicatorId()).baseColor;
    }

    @Override
    public int getDataInPixelScore(int xPixel, int yPixel) {
        // Only a strictly higher score replaces the leader, so ties go to the id met first; if
        // every score is 0, -1 is stored and the selection is cleared.
        int score = 0;
        int high = -1;
        for (int i : indicators.keySet()) {
            int candidateScore = computeScore(indicators.get(i), xPixel, yPixel, i);
            if (candidateScore > score) {
                score = candidateScore;
                high = i;
            }
        }

        setLastHighScoredIndicatorId(high);
        return score;
    }
    
    /**
     * Scores against the first point whose x is at or right of the cursor. y1 is the value before
     * that point and y2 the value at it. If no point qualifies, the last value is used with x
     * 0.
     */
    private Integer computeScore(IndicatorEntry e, int xPixel, int yPixel, int id) {
        if (nPoints == 0 || e.ys.isEmpty() || !visible) {
		    return 0;
        }

        // Stays NaN when the very first point already qualifies, which makes that score 0.
        double lastY = Double.NaN;
        BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nPoints);
        int baseY = barGeometry.indexToCenter(0);
        double step = computeStep(barGeometry, baseY);
        for (int i = 0; i < e.ys.size(); ++i) {
            if (i > 0) {
                lastY = e.ys.get(i - 1);
            }
            if (e.xs.get(i) >= xPixel) {
                double nextY = Double.NaN;
                if (i < e.ys.size()) {
                    nextY = e.ys.get(i);
                }
                return computeScoreForPoint(baseY, step, xPixel, yPixel, e.xs.get(i), lastY, nextY, id);
            }
        }
        lastY = e.ys.get(e.ys.size() - 1);
        // With x 0 and no second value, only the vertical distance to the last value can score.
        return computeScoreForPoint(baseY, step, xPixel, yPixel, 0, lastY, Double.NaN, id);
    }

    /**
     * Synchronized together with the getter so that the id written during scoring is visible to
     * readers on other threads.
     */
    private synchronized void setLastHighScoredIndicatorId(int i) {
        lastHighScoredIndicatorId = i;
    }
    
    @Override
    public synchronized int getLastHighScoredIndicatorId() {
        return lastHighScoredIndicatorId;
    }
    
    private double computeStep(BarGeometry barGeometry, double baseY) {
        double topY = barGeometry.indexToCenter(nPoints - 1);
        return (topY - baseY) / (nPoints - 1);
    }

    /**
     * -1 means no indicator is selected.
     */
    private int lastHighScoredIndicatorId = -1;

    /** False by default */
    private boolean highlighted;

    /**
     * Pixel radius within which a value still scores.
     */
    private int nearThreshold = 3;
    
	private int computeScoreForPoint(int baseY, double step, int xPixel, int yPixel, int indicatorX, double y1, double y2,
            int id) {
        if (Double.isNaN(y1)) {
            return 0;
        }
		// Converts with height rather than the parent-based top that paint uses, so yPixel is
		// compared in the layer's own coordinates.
		double realY1 = height - (baseY + (int) (step * y1));
		int yDiff = (int) Math.abs(realY1 - yPixel);
        // Vertical nearness: yDiff 0 scores 4, yDiff 3 scores 1, and yDiff 4 or more scores 0.
        int score1 = (yDiff > nearThreshold) ? 0 : 1 + nearThreshold - yDiff;


        int score2 = 0;
        if (!Double.isNaN(y2)) {
            double realY2 = height - (baseY + (int) (step * y2));
            // A negative product means the cursor lies strictly between the two levels, on the
            // step's vertical segment. Being at most 1 pixel away horizontally then scores 4 at
            // xDiff 0 or 3 at xDiff 1.
            if ((yPixel - realY1) * ((double)yPixel - realY2) < 0) {
                int xDiff = Math.abs(indicatorX - xPixel);
                score2 = xDiff > 1 ? 0 : 1 + nearThreshold - xDiff;
            }
        }
		return Math.max(score1, score2);
	}
    
    /**
     * Set highlighting depending on the input
     */
	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		// Turning highlighting off also clears the selection, so no entry stays bright.
		if (!highlighted) {
			setLastHighScoredIndicatorId(-1);
		}
		int high = getLastHighScoredIndicatorId();
		// Every entry is restyled, so a previously bright entry goes back to its base width and
		// color.
		for (Map.Entry<Integer, IndicatorEntry> item : indicators.entrySet()) {
			IndicatorEntry e = item.getValue();
			boolean bright = highlighted && item.getKey() == high;
			e.lineWidth = bright ? e.highlightBaseWidth : e.baseWidth;
			e.lineColor = bright ? e.brightColor : e.baseColor;
			e.highlightLineWidth = e.lineWidth;
			e.highlightLineColor = e.lineColor;
		}
	}

    @Override
    public int getLastYPixel() {
        // Returns -1 when no entry matches, when it has no points, or when the last value is NaN.
        IndicatorEntry entry = indicators.get(getLastHighScoredIndicatorId());
        if (entry != null && !entry.ys.isEmpty()) {
            // Uses the same layer-local mapping as the scoring code.
            BarGeometry barGeometry = new BarGeometry(this.dataProvider, height, nPoints);
            int baseY = barGeometry.indexToCenter(0);
            double step = computeStep(barGeometry, baseY);
            double lastY = entry.ys.get(entry.ys.size() - 1);
            if (!Double.isNaN(lastY)) {
                return Math.round(height - (baseY + (int)(step * lastY)));
            }
        }
        return -1;
    }

    @Override
    public String getTitle() {
        // Null when nothing is selected or the selected id is not registered.
        IndicatorEntry entry = indicators.get(getLastHighScoredIndicatorId());
        if (entry != null) {
            return entry.title;
        }
        return null;
    }
	
}
