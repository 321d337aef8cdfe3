/*
 * Passes mouse presses, releases, moves and drags straight to a RangeSelectionTool whenever a
 * selection exists and the pointer is inside the given pixel range. Activation locks the tool's
 * selection and deactivation resets it.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;

public class ForwardingMouseArea extends ChartMouseModule {
    private final RangeSelectionTool handler;
    private final PixelRange range;

    public ForwardingMouseArea(SettingsNavigator chartMenuManager, RangeSelectionTool handler, PixelRange range) {
        super(chartMenuManager);
        this.handler = handler;
        this.range=range;
    }

    @Override
    public int getHitIndex(MouseEvent e) {
        // Returns 102 only when a selection exists and the raw event X lies in the range;
        // otherwise it returns 0.
        return handler.isSelected() && range.containsPixel(e.getX()) ? 102 : 0;
    }

    @Override
    public void onActivated() {
        handler.lockSelection();
    }

    @Override
    public void onDeactivated() {
        handler.resetSelection();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        handler.onMousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        handler.onMouseReleased(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        handler.onMouseMoved(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        handler.onMouseDragged(e);
    }

    @Override
    public boolean isTooltipEnabled() {
        return true;
    }

}
