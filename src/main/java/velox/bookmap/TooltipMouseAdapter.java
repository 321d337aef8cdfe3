package velox.bookmap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Tooltips are off by default. Subclasses enable them and supply the tooltip data.
 */
public abstract class TooltipMouseAdapter extends MouseAdapter {
    public boolean isTooltipEnabled() {
        return false;
    }

    /**
     * Returns tooltip data for the event, or null when no tooltip is shown.
     */
    public TooltipData getTooltip(MouseEvent e) {
        return null;
    }

    @Override
    public String toString() {
        return "[" + getClass().getCanonicalName() + " module]";
    }
}
