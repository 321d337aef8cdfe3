/*
 * Holder for fading one component's background: setup stores start, duration, RGB values and
 * timer, putting the same timer in both timer fields, and callers read the public fields directly.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Timer;

public class FadeState {
    public final Component component;
    public final Color defaultBackground;

    public long fadeStart;
    public long fadeDuration;
    public int red;
    public int green;
    public int blue;
    public Timer timer;
    public Timer activeTimer;

    public FadeState(Component component) {
        this.component = component;
        // Read once here, so later changes to the component's background are not reflected in it.
        this.defaultBackground = component.getBackground();
    }

    public void setup(long fadeStart, long fadeDuration, int red, int green, int blue, Timer timer) {
        this.timer = timer;
        this.fadeStart = fadeStart;
        this.fadeDuration = fadeDuration;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.activeTimer = timer;
    }
}
