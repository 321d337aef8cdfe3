package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;

/**
 * Sent up the chain when a strategy that gives the value range of its widgets is loaded
 * (isAdd true) or unloaded (isAdd false).
 */
public class WidgetRangeMessage {
    public final boolean isAdd;
    public final String ownerClassName;
    public final Layer1WidgetRangeInterface widgetRange;

    public WidgetRangeMessage(boolean isAdd, String ownerClassName, Layer1WidgetRangeInterface widgetRange) {
        this.isAdd = isAdd;
        this.ownerClassName = ownerClassName;
        this.widgetRange = widgetRange;
    }
}
