/*
 * Stores a window position as x and y, which Gson reads under "valueX"/"valueY" or the older
 * "x"/"y" names. loadDefaultSettings centres a default-sized window inside the maximum window
 * bounds. isValid checks, against every screen configuration, that both the top-left corner and
 * the centre of a window of the given size are visible.
 */
package velox.config.beans;

import com.google.gson.annotations.SerializedName;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

public class Location {
    
    /**
     * Pixel offset of the second point tested near the top-left corner.
     */
    private static final int LEFT_TOP_VALIDATION_PRECISION = 10;
    
    /**
     * Read once when the class loads, so later changes to screen layout do not move the default
     * position.
     */
    private static final Rectangle MAXIMUM_WINDOW_BOUNDS =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    
    @SerializedName(value = "valueX", alternate = {"x"})
    private int valueX;

    @SerializedName(value = "valueY", alternate = {"y"})
    private int valueY;
    
    public Location() {
    }
    
    public Location(Location source) {
        valueX = source.valueX;
        valueY = source.valueY;
    }

    public int getValueX() {
        return valueX;
    }

    public void setValueX(int x) {
        this.valueX = x;
    }

    public int getValueY() {
        return valueY;
    }

    public void setValueY(int y) {
        this.valueY = y;
    }
    
    public Location loadDefaultSettings() {
        Rectangle s = MAXIMUM_WINDOW_BOUNDS;
        Size size = new Size().loadDefaultSettings();
        // The cast applies before the division, so the halving is integer division; for bounds
        // 1920 wide and a default width of 1200, x becomes 360.
        valueX = (int) (s.getWidth() - size.getWidth()) / 2;
        valueY = (int) (s.getHeight() - size.getHeight()) / 2;
        return this;
    }
    
    public boolean isValid(Size size) {
        int x = valueX;
        int y = valueY;
        int w = size.getWidth();
        int h = size.getHeight();

        boolean isValidLeftTop = false;
        boolean isValidCenter = false;
        // Integer halving; a width of 801 gives an offset of 400.
        int cx = x + w / 2;
        int cy = y + h / 2;
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice device : env.getScreenDevices()) {
            for (GraphicsConfiguration config : device.getConfigurations()) {
                Rectangle bounds = config.getBounds();
                // The top-left passes if the corner or the point 10 pixels right and down lies on
                // a screen. For example, (-5, -5) fails on a screen at the origin, but (5, 5)
                // passes.
                if (bounds.contains(x, y) || bounds.contains(x + LEFT_TOP_VALIDATION_PRECISION, y + LEFT_TOP_VALIDATION_PRECISION)) {
                    isValidLeftTop = true;
                }
                if (bounds.contains(cx, cy)) {
                    isValidCenter = true;
                }
            }
        }
        
        // The two checks may be met on different screens.
        return isValidLeftTop && isValidCenter;
    }
    
    public Point toPoint() {
        return new Point(valueX, valueY);
    }
}
