/*
 * Mutable on/off flag, on by default; BarGeometry reads it to allow bar spacing.
 */
package velox.bookmap;

public class ToggleFlag {
    private boolean enabled = true;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
