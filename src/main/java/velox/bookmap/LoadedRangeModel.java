/*
 * Range model for a time slider where only the part up to loaded is available: the extent is kept
 * at maximum minus loaded to cover the unloaded tail, and the value is capped at loaded. Every
 * range update goes through applyRangeProperties. It names the properties that changed, sends them
 * as a ModelChangeEvent to one optional change listener, and refreshes the labels of each
 * registered TimeSlider. Offset is stored so sliders can turn values into times.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeListener;

import velox.api.layer1.common.Log;

public class LoadedRangeModel extends DefaultBoundedRangeModel
{
    private ChangeListener changeListener;

    private volatile int loaded;
    private volatile int offset = 0;
    private ArrayList<TimeSlider> listeners = new ArrayList<>();

    public LoadedRangeModel(TimeSlider listener, int value, int loaded, int min, int max)
    {
        super(value, 0, min, max);
        // Requires min <= loaded <= max and value <= loaded; the extent starts at zero, and
        // clampExtent then sets it to max minus loaded.
        if (loaded < min || loaded > max || loaded < value)
            throw new IllegalArgumentException("invalid loaded property");
        this.loaded = loaded;
        clampExtent();
        addListener(listener);
    }

    public void setChangeListener(ChangeListener listener)
    {
        changeListener = listener;
    }

    public void addListener(TimeSlider listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
        listener.updateLabels();
    }

    /**
     * The superclass setters route their changes through this method, so they also keep the
     * current loaded value and notify listeners.
     */
    @Override
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
    {
        setRangeNotifying(value, loaded, extent, min, max, adjusting);
    }

    public void setRangeWithLoaded(int value, int extent, int min, int max, boolean adjusting, boolean notify)
    {
        applyRangeProperties(value, loaded, extent, min, max, adjusting, notify);
    }

    public void setRangeNotifying(int value, int loaded, int extent, int min, int max, boolean adjusting)
    {
        applyRangeProperties(value, loaded, extent, min, max, adjusting, true);
    }

    public void applyRangeProperties(int value, int loaded, int extent, int min, int max, boolean adjusting, boolean notify)
    {
        int oldMax = getMaximum();
        int oldLength = getExtent();
        int oldValue = getValue();
        int oldLoaded = this.loaded;

        // value may not go past the loaded part
        if (value > loaded) value = loaded;

        List<String> changes = new ArrayList<>();

        if (oldMax != max)
            changes.add("new maximum");
        if (oldValue != value)
            changes.add("new value");
        if (oldLoaded != loaded)
            changes.add("new loaded");
        if (oldLength != extent)
            changes.add("new extent");

        try
        {
            super.setRangeProperties(value, extent, min, max, adjusting);
        }
        catch (NullPointerException ignore) { }

        // The listener hears about a change only when notify is set and at least one property
        // differs; labels refresh either way.
        if (notify && changeListener != null && changes.size() > 0)
            changeListener.stateChanged(new ModelChangeEvent(this, changes));

        synchronized (listeners)
        {
            listeners.forEach(TimeSlider::updateLabels);
        }
    }

    /**
     * Example: maximum 100 and loaded 70 give an extent of 30. If loaded is below value, only an
     * error is logged and the extent stays as it was.
     */
    private void clampExtent()
    {
        if (getLoaded() < getValue())
        {
            Log.error("Loaded: " + getLoaded() + ", value: " + getValue());
            return;
        }
        super.setExtent(getMaximum() - getLoaded());
    }

    @Override
    public void setMinimum(int minimum)
    {
        super.setMinimum(minimum);
        clampExtent();
    }

    public void applyValue(int value, boolean notify)
    {
        int extent = getExtent();
        int maximum = getMaximum();
        int minimum = getMinimum();
        boolean adj = getValueIsAdjusting();
        // Keeps value at least minimum and at most maximum minus extent, and the MAX_VALUE bound
        // stops value plus extent from overflowing. For example, minimum 0, maximum 100, extent 30
        // and value 90 become 70.
        value = Math.max(Math.min(value, Integer.MAX_VALUE - extent), minimum);
        if (value + extent > maximum)
            value = maximum - extent;
        setRangeWithLoaded(value, extent, minimum, maximum, adj, notify);
        clampExtent();
    }

    @Override
    public void setValue(int value)
    {
        applyValue(value, true);
    }

    @Override
    public void setMaximum(int maximum)
    {
        super.setMaximum(maximum);
        clampExtent();
    }

    public void setLoaded(int loaded)
    {
        this.loaded = loaded;
        clampExtent();
    }

    public int getLoaded()
    {
        return loaded;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public void reset()
    {
        // Value is zeroed first, so loaded and maximum can then drop to zero while value <= loaded
        // still holds.
        setValue(0);
        setLoaded(0);
        setMaximum(0);
        setMinimum(0);
        clampExtent();
    }
}
