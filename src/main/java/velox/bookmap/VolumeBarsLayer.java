/*
 * Draws a column of horizontal volume bars with a left and a right value per level, number labels
 * beside them, a marker line and an optional scale label. setValues loads the arrays into rows in
 * reverse order, stamps rising values, rebuilds the rows when the size changes and rescales with
 * hysteresis. drawContent folds rows into displayRows through indexes, then repaints only dirty
 * bars and dirty text boxes, redrawing bars and text that share pixels together. A value that rose
 * within the last windowNanos draws its number in the highlight color. paint adds the marker line
 * and scale label on top.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;

import velox.api.layer1.common.NanoClock;
import velox.opengl.painter.data.Alignment;

public class VolumeBarsLayer extends BufferedScrollLayer implements BarAndTextColumnApi {
    /**
     * One side's value plus the time it last rose; active means that rise is still within the
     * highlight window.
     */
    class Side {
        private int value = 0;
        private long timestamp = 0;
        private boolean active = false;

        /**
         * Reports any change, but only a rise restamps the time and lights the side, so a drop
         * keeps the older timestamp.
         */
        private boolean setValue(int newValue, long nanoTime) {
            boolean dirty = newValue != value;
            if (dirty) {
                if (newValue > value) {
                    timestamp = nanoTime;
                    active = true;
                }
                value = newValue;
            }

            return dirty;
        }

        private boolean updateExpiry(long earliestNanos) {
            // A side stays active while its last rise is no older than earliestNanos; it reports
            // dirty only when that flips.
            boolean newActive = timestamp >= earliestNanos;
            boolean dirty = active != newActive;
            if (dirty) {
                active = newActive;
            }
            return dirty;
        }

        @Override
        public String toString() {
            return "" + value;
        }
    }

    class Row {
        private final Side left = new Side();
        private final Side right = new Side();
        private int total;
        /**
         * New rows start dirty so the first drawContent after creation paints them.
         */
        private boolean dirty = true;

        private void update(int newLeft, int newRight, int newTotal, long leftTimeNanos, long rightTimeNanos) {
            dirty |= left.setValue(newLeft, leftTimeNanos);
            dirty |= right.setValue(newRight, rightTimeNanos);

            // A changed total also marks the row dirty.
            dirty |= total != newTotal;
            total = newTotal;
        }

        private void expire(long earliestNanos) {
            dirty |= left.updateExpiry(earliestNanos);
            dirty |= right.updateExpiry(earliestNanos);
        }

        @Override
        public String toString() {
            return "[dirty: " + dirty + ", L: " + left + ", R: " + right + "]";
        }
    }

    /**
     * One row per level, in reverse of the input arrays; the bars are drawn from these.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Same count as rows; row i's values are folded by maximum into displayRows[indexes[i]], and
     * the numbers are drawn from these.
     */
    private final ArrayList<Row> displayRows = new ArrayList<>();
    private boolean needsFullRedraw = true;
    private boolean needsIndexUpdate = false;

    private TextRenderer textPainter;
    private boolean showZeroes = true;
    private boolean showLeft = true;
    private boolean showRight = true;
    private boolean showBars = true;
    private boolean showNumbers = true;
    private boolean showMaxValue = false;
    private Color maxValueBackground;
    private Color leftBarColor;
    private Color rightBarColor;
    private Color normalTextColor;
    private Color highlightTextColor;
    private long windowNanos;
    private double minRatio;
    private double headroom;
    private int scaleMax;
    private double markerPosition;
    private int lineWidth;
    private Color gridColor;
    private boolean separateVolumes = true;
    private int lastIndex;
    private int firstIndex;
    private double multiplier = 1;
    private int fontSize = 8;

    /**
     * Display row for each row; rebuilt when the row count, cycle or font changes.
     */
    private int[] indexes = new int[0];

    private int cycleLength = 1;
    /**
     * -1 means no cycle, and then no numbers are drawn.
     */
    private int cycleOffset = -1;

    private VolumeBarsLayer(int x, int y, int width, int height, double minRatio, double headroom, long windowMillis, int lineWidth) {
        super(x, y, width, height);

        this.minRatio = minRatio;
        this.headroom = headroom;
        // Milliseconds to nanoseconds: 1500 ms gives 1_500_000_000.
        this.windowNanos = windowMillis * 1_000_000;
        this.lineWidth = lineWidth;

        // Initial scale, also the floor setValues applies before rounding when it rescales.
        scaleMax = 5;
    }

    public VolumeBarsLayer(double minRatio, double headroom, long windowMillis, int lineWidth) {
        this(0, 0, 1, 1, minRatio, headroom, windowMillis, lineWidth);
    }

    @Override
    protected void drawContent(Graphics2D g, boolean contentsPreserved) {
        // Lost buffer content means every bar and number must be redrawn.
        needsFullRedraw |= !contentsPreserved;
        long earliestNanos = NanoClock.currentTimeNanos();
        // Rises older than this lose their highlight.
        earliestNanos -= windowNanos;
        int listSize = rows.size();

        if (listSize == 0) {
            //just bail out if the timeline has no depth
            return;
        }

        textPainter.setFontSize(g, fontSize, contentAlignment, fontSize);

        BarGeometry geometry = new BarGeometry(dataProvider, height, listSize);

        // The mapping is recomputed before use when setValues or setFontSize asked for it.
        if (needsIndexUpdate) {
            ChartDrawing.fillNearestValues(cycleOffset, cycleLength, indexes, new BarGeometry(dataProvider, height, listSize), textPainter);
            needsIndexUpdate = false;
        }

        // A full redraw wipes the buffer, marks every row dirty and zeroes the timestamps that
        // drive highlighting.
        if (needsFullRedraw) {
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, width, height);
            for (int j = 0; j < listSize; ++j) {
                rows.get(j).dirty = true;
            	displayRows.get(j).dirty = true;
                rows.get(j).left.timestamp = rows.get(j).right.timestamp = 0;
                displayRows.get(j).left.timestamp = displayRows.get(j).right.timestamp = 0;
            }
        }

        int newMaxLeft = Integer.MIN_VALUE;
        int newMaxRight = Integer.MIN_VALUE;
        int newTotal = Integer.MIN_VALUE;
        long leftTimeNanos = 0;
        long rightTimeNanos = 0;
        int lastIndex = -1;

        // Runs of rows with the same index fold into one display row by maximum: indexes {0, 0, 1}
        // and left values {3, 5, 2} give display lefts 5 and 2; each time the index changes the
        // finished run is flushed.
        for (int i = 0; i < listSize; ++i) {
            Row row = rows.get(i);
            
            // do the max-min thing and write into displayrows.
            if (lastIndex != indexes[i]) {
                updateRow(lastIndex, newMaxLeft, newMaxRight, newTotal, leftTimeNanos, rightTimeNanos);
                lastIndex = indexes[i];
                newTotal = Integer.MIN_VALUE;
                newMaxLeft = Integer.MIN_VALUE;
                newMaxRight = Integer.MIN_VALUE;
                leftTimeNanos = 0;
                rightTimeNanos = 0;
            }
            newTotal = Math.max(newTotal, row.total);
            newMaxLeft = Math.max(newMaxLeft, row.left.value);
            newMaxRight = Math.max(newMaxRight, row.right.value);
            leftTimeNanos = Math.max(leftTimeNanos, row.left.timestamp);
            rightTimeNanos = Math.max(rightTimeNanos, row.right.timestamp);
        }
        // Flushes the last run, which the loop never reaches.
        updateRow(lastIndex, newMaxLeft, newMaxRight, newTotal, leftTimeNanos, rightTimeNanos);

        int textHeight = textPainter.getHeight();
        int textBoxHeight = textHeight + 2;

        // Mark rows that need repainting because timestamp has passed
        for (int j = 0; j < listSize; ++j) {
            // A highlight switching on or off marks the row dirty.
            rows.get(j).expire(earliestNanos);
        	displayRows.get(j).expire(earliestNanos);
        }
        
        // Draw backgrounds
        int firstExpired = 0;
        //Paint a row
        for (int row = 0; row < listSize; ++row) {
            Row barRow = rows.get(row);
            //Compute y
            int upperY = height - 1 - geometry.indexToPixel(row);
            // The bar covers y from upperY - barHeight to upperY - 1: height 100, indexToPixel 0
            // and barEnd 9 give upperY 99, barHeight 10, rows 89..98.
            int barHeight = (upperY - (height - 1 - geometry.barEnd(row))) + 1;

            // Mark the row dirty if a dirty text box overlaps it
            while (firstExpired < displayRows.size()) {
            	// firstExpired walks displayRows once for the whole bar loop: clean boxes and
            	// boxes wholly below this bar are passed, a box wholly above stops the walk so
            	// later bars can meet it, and an overlapping box marks the bar dirty. Redrawing
            	// the bar clears its full-width strip, which wipes the old digits before the text
            	// pass writes new ones. The walk relies on both lists moving up the screen as the
            	// index grows.
            	Row otherRow = displayRows.get(firstExpired);
                if (!otherRow.dirty) {
                    ++firstExpired;
                    continue;
                }

                int textBottomY = getRowY(firstExpired, geometry, textBoxHeight);
                if (textBottomY - 1 < upperY - barHeight) {
                    break;
                }

                if (overlaps(upperY - barHeight, upperY - 1, textBottomY - textBoxHeight, textBottomY - 1)) {
                    barRow.dirty = true;
                    break;
                }
                ++firstExpired;
            }

            if (barRow.dirty) {
                int gap = 0;
                int x = 0;

                int lVol = barRow.left.value;
                int rVol = barRow.right.value;
                // Width scales against scaleMax: width 100, scaleMax 50 and a volume of 10 give 20
                // pixels.
                int lWidth = lVol * this.width / scaleMax;
                int rWidth = rVol * this.width / scaleMax;
                lWidth *= showLeft ? 1 : 0;
                rWidth *= showRight ? 1 : 0;
                if (!showBars) {
                    lWidth = rWidth = 0;
                }
                if (!separateVolumes) {
                    // Combined mode puts both bars side by side as one block: width 100 with bars
                    // of 20 and 30, centered, start at x 25.
                    switch (contentAlignment) {
                        case left:
                            x = 0;
                            break;
                        case center:
                            x = (this.width - lWidth - rWidth) / 2;
                            break;
                        case right:
                            x = this.width - lWidth - rWidth;
                            break;
                        default:
                            throw new RuntimeException("Unknown alignment");
                    }
                } else {
                    // Separate mode keeps the left bar at the left edge and pushes the right bar
                    // to the right edge: with 20 and 30 in 100 the gap is 50 and the right bar
                    // starts at 70.
                    gap = this.width - lWidth - rWidth;
                }
                g.setBackground(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
                // The strip is cleared to transparent before filling so a shorter bar leaves no
                // trace of the longer one.
                g.clearRect(0, upperY - barHeight, width, barHeight);
                g.setColor(leftBarColor);
                g.fillRect(x, upperY - barHeight, lWidth, barHeight);
                g.setColor(rightBarColor);
                g.fillRect(x + lWidth + gap, upperY - barHeight, rWidth, barHeight);
            }
        }
        
        //Paint a column
        if (showNumbers && cycleOffset != -1) {
            // Mirror of the bar sweep: a display row is redrawn when a bar repainted in this pass
            // overlaps its text box, since that repaint cleared the digits.
            int lastOverlapping = 0;
            for (int cycle = 0; cycle < listSize; ++cycle) {
                Row displayRow = displayRows.get(cycle);
                int textBottomY = getRowY(cycle, geometry, textBoxHeight);
                while (lastOverlapping < rows.size()) {
                	Row otherRow = rows.get(lastOverlapping);
                    if (!otherRow.dirty) {
                        ++lastOverlapping;
                        continue;
                    }
                    int upperY = height - 1 - geometry.indexToPixel(lastOverlapping);
                    int barHeight = upperY - (height - 1 - geometry.barEnd(lastOverlapping)) + 1;
                    if (upperY - 1 < textBottomY - textBoxHeight) {
                        break; // all rows overlapping from this row on-wards will be touched in the next iteration
                    }
                    if (overlaps(textBottomY - textBoxHeight, textBottomY - 1, upperY - barHeight, upperY - 1)) {
                        displayRow.dirty = true;
                    } else {
                        ++lastOverlapping;
                        continue;
                    }
                    break;
                }
                if (displayRow.dirty) {
                    // Numbers
                    Alignment alignment = Alignment.left;
                    if (!separateVolumes) {
                        alignment = contentAlignment;
                    }
                    textPainter.setFontSize(g, fontSize, alignment, fontSize);
                    // Combined mode highlights when either side is active; separate mode uses the
                    // left side here and the right side for its own number.
                    g.setColor(displayRow.left.active || (!separateVolumes && displayRow.right.active) ? 
                                highlightTextColor : normalTextColor);
                    
                    int totalVol;
                    // Combined with both sides shown uses the row total; otherwise only the shown
                    // sides add up, and in separate mode only the left counts here.
                    if (!separateVolumes && showRight && showLeft) {
                        totalVol = displayRow.total;
                    } else {
                        totalVol = (showLeft ? displayRow.left.value : 0) +
                                (!separateVolumes && showRight ? displayRow.right.value : 0);
                    }
                    if (totalVol != 0 || showZeroes) {
                        if (!separateVolumes || showLeft) {
                            // The value is divided by multiplier before formatting; in separate
                            // mode the left number also needs showLeft.
                            textPainter.drawText(g, TimerFactory.formatNumber(totalVol / multiplier), 1, textBottomY - textHeight, width - 2, textHeight);
                        }
                    }

                    if (separateVolumes && showRight) {
                        // text to the right
                        textPainter.setFontSize(g, fontSize, Alignment.right, fontSize);
                        g.setColor(displayRow.right.active ? highlightTextColor : normalTextColor);
                        if (displayRow.right.value != 0 || showZeroes) {
                            textPainter.drawText(g, TimerFactory.formatNumber(displayRow.right.value / multiplier), 1, textBottomY - textHeight, width - 2, textHeight);
                        }
                    }
                    // Cleared only once drawn, so a row skipped while numbers are hidden stays
                    // dirty.
                    displayRow.dirty = false;
                }
            }
        }
        
        //Clear flags
        for (int j = 0; j < listSize; ++j) {
            // Bar flags are cleared only after the text pass, which reads them to find text boxes
            // whose background was just wiped.
            rows.get(j).dirty = false;
        }
        needsFullRedraw = false;
    }
    // Bottom y of the text box of the given row
    private int getRowY(int j, BarGeometry geometry, int textBoxHeight) {
        // Height 100 and centeredX 20 give bottom row 79.
        return (height - 1) - geometry.centeredX(j, textBoxHeight);
    }
    private void updateRow(int lastIndex, int newMaxLeft, int newMaxRight, int newTotal, long leftTimeNanos,
            long rightTimeNanos) {
        // -1 is the marker before the first run, so nothing is flushed then.
        if (lastIndex == -1) return;
        newMaxLeft = newMaxLeft == Integer.MIN_VALUE ? 0 : newMaxLeft;
        newMaxRight = newMaxRight == Integer.MIN_VALUE ? 0 : newMaxRight;
        newTotal = newTotal == Integer.MIN_VALUE ? 0 : newTotal;
        Row displayRow = displayRows.get(lastIndex);
        // Through Side.setValue the display row is restamped only when its folded value rises.
        displayRow.update(newMaxLeft, newMaxRight, newTotal, leftTimeNanos, rightTimeNanos);
        if (needsFullRedraw) {
            displayRow.dirty = true;
        }
    }

    @Override
    protected void initPaint(Graphics2D g) {
        super.initPaint(g);

        textPainter = new TextRenderer(g);
    }

    @Override
    public void setColors(Color maxValueBackground, Color leftBar, Color rightBar, Color normalText,
            Color highlightText, Color grid) {
        this.maxValueBackground = maxValueBackground;
        leftBarColor = leftBar;
        rightBarColor = rightBar;
        normalTextColor = normalText;
        highlightTextColor = highlightText;
        gridColor = grid;
        needsFullRedraw = true;
        invalidate();
    }

    @Override
    public void setValues(int[] left, int[] right, int _cycleOffset, int _cycleLength, double markerPosition, int lastIdx, boolean clear) {
        int listSize = left.length;
        assert listSize == right.length;

        this.markerPosition = markerPosition;

        int newMax = 0;
        long nowNanos = NanoClock.currentTimeNanos();
        // A size change or clear rebuilds both lists with fresh dirty rows and asks for a new
        // index mapping.
        boolean doing = listSize != rows.size() || clear;
        needsFullRedraw |= doing;
        if (doing) {
            rows.clear();
            displayRows.clear();
            for (int i = 0; i < listSize; ++i) {
                Row row = new Row();
                rows.add(row);
                displayRows.add(new Row());
            }
            indexes = new int[listSize];
            needsIndexUpdate = true;
        }
        
        for (int i = 0; i < listSize; ++i) {
            // Row i takes input entry listSize - i - 1, so the input's last entry becomes row 0.
            int i2 = listSize - i - 1;

            newMax = Math.max(left[i2] + right[i2], newMax);

            Row row = rows.get(i);
            // Both sides are stamped with now, but only a rise keeps the stamp.
            row.update(left[i2], right[i2], left[i2] + right[i2], nowNanos, nowNanos);
        }

        // Hysteresis
        if ((newMax < (scaleMax * minRatio)) || (newMax > scaleMax)) {
            scaleMax = Math.max((int)(newMax * (1 + headroom)), 5);
            scaleMax = ChartDrawing.roundToNiceStep(scaleMax);
            needsFullRedraw = true;
        }
        
        this.lastIndex = lastIdx;
        this.firstIndex = lastIndex - left.length + 1;
        // index starting over every interval
        if (_cycleOffset != -1) {
            // The offset is counted from the other end and wrapped into one cycle: 20 rows, offset
            // 3 and length 5 give (20-3-1) % 5 = 1.
            _cycleOffset = (listSize - _cycleOffset - 1) % _cycleLength;
        }
        if (_cycleLength != cycleLength || _cycleOffset != cycleOffset) {
            cycleLength = _cycleLength;
            cycleOffset = _cycleOffset;
            needsIndexUpdate = true;
        }

        // A new index mapping also forces a full redraw.
        needsFullRedraw |= needsIndexUpdate;
        invalidate();
    }


    @Override
    public void setSeparateVolumes(boolean separateVolumes) {
        // Invalidates on every call but forces a full redraw only when the mode changes.
        needsFullRedraw |= this.separateVolumes != separateVolumes;
        this.separateVolumes = separateVolumes;
        invalidate();
    }

    @Override
    public void setShowZeroes(boolean showZeroes) {
        if (this.showZeroes != showZeroes) {
            needsFullRedraw = true;
            invalidate();
            this.showZeroes = showZeroes;
        }
    }

	@Override
	public void showLeft(boolean showLeft) {
		if (this.showLeft != showLeft) {
            needsFullRedraw = true;
            invalidate();
            this.showLeft = showLeft;
        }
	}
	@Override
	public void showRight(boolean showRight) {
		if (this.showRight != showRight) {
            needsFullRedraw = true;
            invalidate();
            this.showRight = showRight;
        }
	}
	@Override
	public void showNumbers(boolean showNumbers) {
		if (this.showNumbers != showNumbers) {
            needsFullRedraw = true;
            invalidate();
            this.showNumbers = showNumbers;
        }
	}

    @Override
    public void showBars(boolean showBars) {
        if (this.showBars != showBars) {
            needsFullRedraw = true;
            invalidate();
            this.showBars = showBars;
        }
    }

    @Override
    public void showMaxValue(boolean showMaxValue) {
        this.showMaxValue = showMaxValue;
    }

	@Override
    public void paint(Dimension dim, Graphics2D g) {
		if (!visible) {
			return;
		}
		
		super.paint(dim, g);
		
        int baseline = dim.height - y - 1;
        
        int listSize = rows.size();
        if (listSize > 0) {
            BarGeometry geometry = new BarGeometry(dataProvider, height, listSize);

            // Markers
            g.setColor(gridColor);
            g.setStroke(new BasicStroke(lineWidth));

            // Interpolates between the centers of neighbouring levels: 2.25 weights level 2 by
            // 0.75 and level 3 by 0.25; values between -0.5 and 0 extrapolate below level 0's
            // center.
            if (markerPosition >= 0 - 0.5) {
                int left = (int) markerPosition;
                double weightRight = markerPosition - left;
                double weightLeft = 1 - weightRight;
                int centerY = (int) (geometry.indexToCenter(left) * weightLeft + geometry.indexToCenter(left + 1) * weightRight);
                centerY = baseline - centerY;
                if (0 <= centerY && centerY < height) {
                    g.drawLine(x, centerY, x + width, centerY);
                }
            }

            int fontSize = geometry.getBarWidthInt();
            textPainter.setFontSize(g, fontSize, Alignment.left, this.fontSize);

            // Max
            if (showMaxValue) {
                g.setColor(maxValueBackground);
                textPainter.updateFont(g, this.fontSize);
                String string = TimerFactory.formatNumber(scaleMax / multiplier);
                int w = textPainter.stringWidth(g, string) + 2;
                int h = textPainter.getHeight() + 2;
                // The box sits in the top-right corner; baseline - (height - 1) is the layer's top
                // row.
                g.fillRect(x + width - w, baseline - (height - 1), w, h);
                g.setColor(Color.WHITE);
                textPainter.drawText(g, string, x + width - w, baseline - (height - 1), w, h);
            }
        }
    }

    @Override
    public void onChange() {
    }

    /**
     * Closed ranges with min not above max: [10, 19] and [15, 30] meet on 15..19, while [10, 14]
     * and [15, 30] do not.
     */
    public boolean overlaps(int min1, int max1, int min2, int max2) {
        int i_min;
        int i_max;
        if (min1 < min2) {
            i_min = min2;
            i_max = max1;
        } else {
            i_min = min1;
            i_max = max2;
        }
        return i_max >= i_min;
    }

    @Override
	public void setMultiplier(double multiplier) {
		if (this.multiplier != multiplier) {
			this.multiplier = multiplier;
			needsFullRedraw = true;
			invalidate();
		}
	}

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        needsFullRedraw = true;
        needsIndexUpdate = true;
        // Both row lists are emptied, so drawContent draws nothing until the next setValues finds
        // a size mismatch and rebuilds them.
        rows.clear();
        displayRows.clear();
        invalidate();
    }

}
