/*
 * A context-menu mouse listener that delegates to an icon layer: the cell for a pixel comes from
 * the layer's score lookup, and activation or deactivation turns the layer's highlight on or off.
 */
package velox.bookmap;

public class HighlightingAdapter extends ContextMenuMouseListener {

    private final IconApi iconLayer;

    public HighlightingAdapter(IconApi iconLayer, SettingsNavigator chartMenuManager, PixelRange pixelRange) {
        super(chartMenuManager, pixelRange);
        this.iconLayer = iconLayer;
    }

    @Override
    protected int computeCellIndex(int pixelX, int pixelY) {
        return iconLayer.getDataInPixelScore(pixelX, pixelY);
    }

    @Override
    public void onActivated() {
        iconLayer.setHighlighted(true);
    }

    @Override
    public void onDeactivated() {
        iconLayer.setHighlighted(false);
    }

}
