/*
 * Lets the user drag out a time-and-price rectangle on the chart and zoom the chart to it. A left
 * press anchors both corners, and moves and drags update the end corner. Release applies the time
 * range, plus a price range when the recenter mode is NONE. While a drag is in progress and the
 * selection is locked, createSelectionItems yields shapes for drawing. On press the tool may turn
 * on the chart's attached state, and it gives that back when deselected, as tracked by
 * chartModeSwitched.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.config.beans.BookMapGlTableSettings;

public class RangeSelectionTool {

    private final BookMapChart chart;

    /**
     * Dotted green outline of width 3, using the color manager's transparent color as fill.
     */
    private final DrawingStyle selectionStyle;

    /**
     * Must be set through setToggleButton before setSelected changes the state, because the
     * deferred update reads this field.
     */
    private JToggleButton toggleButton;

    boolean selected = false;

    /**
     * While locked, selection shapes are produced during a drag.
     */
    private boolean locked = false;

    private boolean dragging = false;

    /**
     * Start and end corners, in chart time units and price; they only mean something after a left
     * press.
     */
    private long startIndex;
    private double startPrice;
    private long endIndex;
    private double endPrice;

    // cache the status whether this chart was switched into "stay" mode by Range Selector
    boolean chartModeSwitched = false;

    public RangeSelectionTool(BookMapChart chart) {

        this.chart = chart;

        this.selectionStyle = new DrawingStyle();
        this.selectionStyle.lineColor = Color.GREEN;
        this.selectionStyle.lineStyle = DrawingStyle.LineStyle.DOT;
        this.selectionStyle.width = 3;
        this.selectionStyle.fillColor = ColorManager.getInstance().getColor("bookmap.TRANSPARENT");
    }

    public void setSelected(boolean selected) {

        boolean changed = selected != this.selected;
        this.selected = selected;

        if (changed) {
            // The button update is put on the event dispatch thread with invokeLater rather than
            // run here.
            SwingUtilities.invokeLater(() -> this.toggleButton.setSelected(selected));

            // Releases the drag handler only when this tool held it off.
            if (!selected && this.chartModeSwitched) {
                chart.setChartAttached(false);
                this.chartModeSwitched = false;
            }
        }
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Enables producing the selection shapes.
     */
    public void lockSelection() {
        this.locked = true;
    }

    /**
     * Stops producing the selection shapes and cancels any drag in progress.
     */
    public void resetSelection() {
        this.locked = false;
        this.dragging = false;
    }

    public void setToggleButton(JToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }

    public void onMousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {

            // A left press switches the chart to fixed mode and anchors both corners at the
            // pointer.
            if (!chart.isTimeFixed()) {
                // Switches the chart to fixed mode only if it is not already fixed.
                chart.setFixedMode(true, false);
            }

            // Both corners start at the press point, so a click without movement leaves a
            // zero-size selection.
            this.endIndex = chart.getTimeAtX(e.getX(), false);
            this.endPrice = chart.getPriceAt(e.getPoint());

            this.startIndex = this.endIndex;
            this.startPrice = this.endPrice;

            this.dragging = true;

            // Holds the chart's drag handler off. If it already was, it is left alone and not
            // recorded.
            if (!chart.isChartAttached()) {
                chart.setChartAttached(true);
                this.chartModeSwitched = true;
            }
        } else {

            // Any button other than the left one deselects the tool.
            setSelected(false);
        }
    }

    public void onMouseReleased(MouseEvent e) {
        if (dragging) {
            dragging = false;

            // A press and release at the same point counts as no drag, and the chart is left
            // unchanged.
            boolean dragged = this.endPrice != this.startPrice || this.endIndex != this.startIndex;
            if (dragged) {
                Pair<TimePoint, TimePoint> bounds = getSelectionBounds();
                chart.setTimeRange(bounds.getLeft().time, bounds.getRight().time, true);

                boolean recenter = isRecenterModeNone();
                if (recenter) {
                    double tick = getPriceStep();

                    // Prices become tick counts for setPriceRange. Example: with tick 0.25, a
                    // bottom of 100.0 gives 400 and a top of 101.0 gives round(404 + 1) = 405.
                    int bottomTick = (int) Math.round(bounds.getLeft().price / tick);
                    int topTick = (int) Math.round(bounds.getRight().price / tick + 1);
                    chart.setPriceRange(bottomTick, topTick, true);
                }
            }
        }
    }

    private double getPriceStep() {
        return chart.getProvider().getInstrument(chart.getSymbol()).tickSize;
    }

    /**
     * Tracks the pointer even when no drag is in progress; a left press overwrites both corners
     * anyway.
     */
    public void onMouseMoved(MouseEvent e) {
        this.endIndex = chart.getTimeAtX(e.getX(), false);
        this.endPrice = chart.getPriceAt(e.getPoint());
    }

    public void onMouseDragged(MouseEvent e) {
        if (dragging) {
            this.endIndex = chart.getTimeAtX(e.getX(), false);
            this.endPrice = chart.getPriceAt(e.getPoint());
        }
    }

    public Collection<? extends ItemSource> createSelectionItems() {
        // Nothing is drawn unless lockSelection has been called and a drag is in progress.
        if (!this.locked || !this.dragging) {
            return Collections.emptyList();
        }

        Pair<TimePoint, TimePoint> bounds = getSelectionBounds();

        double tick = getPriceStep();
        // Shifts both prices down by half a tick. bounds is a new pair built by
        // getSelectionBounds, so the stored corners are not changed.
        bounds.getLeft().price -= tick / 2;
        bounds.getRight().price -= tick / 2;

        List<ItemSource> items = new ArrayList<>(2);

        boolean recenter = isRecenterModeNone();
        // With recenter mode NONE the full band is drawn, matching the price zoom done on release.
        // Otherwise only the two time bounds are marked.
        if (recenter) {
            items.add(new BandShape(bounds.getLeft(), bounds.getRight(), selectionStyle));
        } else {
            items.add(new LinearItem(bounds.getLeft().time, selectionStyle));
            items.add(new LinearItem(bounds.getRight().time, selectionStyle));
        }

        return items;
    }

    private boolean isRecenterModeNone() {
        BookMapGlTableSettings settings = chart.getSettings().getBookMapGlTableSettings();
        return settings.getRecenterSettings().getRecenterMode()
                == BookMapGlTableSettings.RecenterSettings.RecenterMode.NONE;
    }

    /**
     * Sorts the corners into a lower-left and an upper-right point, and widens the price span to
     * at least five ticks.
     */
    private Pair<TimePoint, TimePoint> getSelectionBounds() {
        long leftTime = Math.min(this.startIndex, this.endIndex);
        long rightTime = Math.max(this.startIndex, this.endIndex);

        double leftPrice = Math.min(this.endPrice, this.startPrice);
        double rightPrice = Math.max(this.endPrice, this.startPrice);

        // special case: always leave some breathing space above and below
        double tick = getPriceStep();
        // Example with tick 1: prices 100 and 102 are 2 ticks apart, so 3 are missing. 3 / 2 = 1
        // tick goes below and 2 go above, giving 99 to 104.
        int tickDistance = (int) Math.round((rightPrice - leftPrice) / tick);
        if (tickDistance < 5) {
            int missingTicks = 5 - tickDistance;
            leftPrice -= (missingTicks / 2) * tick;
            rightPrice += (missingTicks - (missingTicks / 2)) * tick;
        }

        return new ImmutablePair<>(new TimePoint(leftTime, leftPrice), new TimePoint(rightTime, rightPrice));
    }
}
