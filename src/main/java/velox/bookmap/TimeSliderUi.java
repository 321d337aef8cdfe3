/*
 * Slider UI for the time slider. On install it sets the track background, a two-pixel thumb
 * through Nimbus overrides and a rectangular marker shape. A click in the track jumps straight to
 * the value under the mouse instead of stepping.
 */
package velox.bookmap;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;

public class TimeSliderUi extends SafeSliderUI
{
    public TimeSliderUi(JSlider slider)
    {
        super(slider);
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        c.putClientProperty("Slider:SliderTrack[Enabled].background", BookmapUiDefaults.colorSlate);
        UIDefaults defaults = new UIDefaults();
        defaults.put("Slider.thumbWidth", 2);
        c.putClientProperty("Nimbus.Overrides", defaults);
        c.putClientProperty(MarkerShape.class, MarkerShape.RECTANGLE);
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        // Swapping the UI through setUI uninstalls the old one, so once installed this UI cannot
        // be replaced.
        throw new RuntimeException("Uninstalling ui is not implemented");
    }

    @Override
    protected void scrollDueToClickInTrack(int direction)
    {
        if (slider != null)
            synchronized (slider)
            {
                PointerInfo pi = MouseInfo.getPointerInfo();
                if (pi != null)
                {
                    Point absPoint = pi.getLocation();
                    // The pointer location is in screen coordinates and must be converted into the
                    // slider's own before x is mapped to a value.
                    SwingUtilities.convertPointFromScreen(absPoint, slider);
                    int value =  valueForXPosition(absPoint.x);
                    slider.setValue(value);
                }
            }
    }

}
