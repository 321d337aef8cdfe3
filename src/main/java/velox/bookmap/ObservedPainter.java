/*
 * Wraps a DataSeries and forwards every call to it while watching two things: the last value
 * appended through addData, and the colour after setColor or setLabelColor. A change in the last
 * value fires the layout listeners, and a change in colour fires the value listeners. Each
 * listener list is notified under its own lock, and nothing fires on construction.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import velox.opengl.painter.data.Alignment;

public class ObservedPainter implements DataSeries, WrappedPainter {
    private final DataSeries inner;
    private List<PainterChangeListener> valueListeners = new ArrayList<>();
    private List<PainterChangeListener> layoutListeners = new ArrayList<>();
    /**
     * NaN means nothing appended yet; setLastValue treats NaN followed by NaN as no change.
     */
    private double lastValue = Double.NaN;
    /**
     * Null until the first colour call, so the first setColor or setLabelColor always fires the
     * value listeners.
     */
    private Color lastColor = null;

    public ObservedPainter(DataSeries inner) {
        this.inner = inner;
    }

    public DataSeries getWrapped() {
        return inner;
    }

    public void addValueListener(PainterChangeListener listener) {
        synchronized (valueListeners) {
            valueListeners.add(listener);
        }
    }

    public void addLayoutListener(PainterChangeListener listener) {
        synchronized (layoutListeners) {
            layoutListeners.add(listener);
        }
    }

    private void fireLayoutChanged() {
        synchronized (layoutListeners) {
            // Listeners run while the list's monitor is held, so addLayoutListener calls from
            // other threads wait until firing ends.
            layoutListeners.forEach((listener) -> {
                listener.onChanged();
            });
        }
    }

    private void updateLastValue(double[] data) {
        // An empty array leaves the last value unchanged; otherwise only the final element counts.
        if (data.length > 0) {
            setLastValue(data[data.length - 1]);
        }
    }

    private void setLastValue(double value) {
        // The == test alone would treat NaN as different from NaN, so the NaN check stops a
        // repeated NaN from firing. A number replacing NaN, or NaN replacing a number, does fire.
        // Example: last 5.0, new 5.0 does nothing; last NaN, new 3.0 runs the listeners.
        if (!(value == lastValue) && (!Double.isNaN(value) || !Double.isNaN(lastValue))) {
            lastValue = value;
            fireLayoutChanged();
        }
    }

    private void setLastColor(Color color) {
        // Uses equals, so a different Color object with the same components does not fire.
        if (lastColor == null || !lastColor.equals(color)) {
            lastColor = color;
            fireValueChanged();
        }
    }

    private void fireValueChanged() {
        synchronized (valueListeners) {
            valueListeners.forEach((listener) -> {
                listener.onChanged();
            });
        }
    }

    // Delegated interface implementations

    @Override
    public void move(int x, int y) {
        inner.move(x, y);
    }

    @Override
    public void resize(int width, int height) {
        inner.resize(width, height);
    }

    @Override
    public void setVisible(boolean on) {
        inner.setVisible(on);
    }

    @Override
    public boolean isVisible() {
        return inner.isVisible();
    }

    @Override
    public void setContentAlignment(Alignment alignment) {
        inner.setContentAlignment(alignment);
    }

    @Override
    public void moveContent(int offset) {
        inner.moveContent(offset);
    }

    @Override
    public int getHeight() {
        return inner.getHeight();
    }

    @Override
    public int getWidth() {
        return inner.getWidth();
    }

    @Override
    public int getX() {
        return inner.getX();
    }

    @Override
    public int getY() {
        return inner.getY();
    }

    @Override
    public void reset(int width) {
        inner.reset(width);
    }

    @Override
    public void addData(double[] data) {
        inner.addData(data);
        // The last value is checked after the inner series took the data, so listeners see the
        // series already updated.
        updateLastValue(data);
    }

    @Override
    public void addData(double[] data, boolean[] borderFlags, String[] tooltips) {
        inner.addData(data, borderFlags, tooltips);
        updateLastValue(data);
    }

    @Override
    public void removeLast() {
        // lastValue is left as it was, so dropping a point fires no listener.
        inner.removeLast();
    }

    @Override
    public int getLeftLineWidth() {
        return inner.getLeftLineWidth();
    }

    @Override
    public int getRightLineWidth() {
        return inner.getRightLineWidth();
    }

    @Override
    public void setLineWidth(int leftLine, int rightLine) {
        inner.setLineWidth(leftLine, rightLine);
    }

    @Override
    public void setLineStyle(short leftDashHalfSpace, short leftDashLen, short rightDashHalfSpace, short rightDashLen) {
        inner.setLineStyle(leftDashHalfSpace, leftDashLen, rightDashHalfSpace, rightDashLen);
    }

    @Override
    public void setColor(Color color) {
        inner.setColor(color);
        // Reads the colour back from the inner series rather than using the argument, so the
        // tracked value is what the wrapped series actually holds.
        setLastColor(inner.getColor());
    }

    @Override
    public Color getColor() {
        return inner.getColor();
    }

    @Override
    public void setLabelColor(String tooltip, Color color) {
        inner.setLabelColor(tooltip, color);
        // A label colour change fires only if it alters the inner series' main colour as getColor
        // returns it.
        setLastColor(inner.getColor());
    }

    @Override
    public int getDataInPixelScore(int x, int y) {
        return inner.getDataInPixelScore(x, y);
    }

    @Override
    public void setTolerance(int value) {
        inner.setTolerance(value);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        inner.setHighlighted(highlighted);
    }

    @Override
    public int getLastYPixel() {
        return inner.getLastYPixel();
    }

    @Override
    public void setContentVerticalAlignment(Alignment alignment) {
        inner.setContentVerticalAlignment(alignment);
    }

    /**
     * Exposes the wrapped series as the pixel-scoring target, the same object getWrapped returns.
     */
    @Override
    public PixelScorable getInner() {
        return getWrapped();
    }
}
