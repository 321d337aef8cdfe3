/*
 * Holds the crosshair on/off state and accepts listeners that receive boolean states.
 */
package velox.bookmap;

import java.util.function.Consumer;

public interface CrosshairHost extends DimensionProvider {

    void setCrosshairEnabled(boolean crosshairEnabled);
    boolean isCrosshairEnabled();

    void addCrosshairListener(Consumer<Boolean> consumer);
}
