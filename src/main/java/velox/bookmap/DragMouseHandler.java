/*
 * Lets an interval selector claim chart mouse input with hit index 102 while it is active and the
 * x pixel lies inside the area. Activation enables its selection, deactivation disables it, and
 * press, release, move and drag events go straight to it.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;

public class DragMouseHandler extends ChartMouseModule {

	private final IntervalSelector delegate;
	private final PixelRange areaChecker;

	public DragMouseHandler(SettingsNavigator chartMenuManager, IntervalSelector delegate, PixelRange areaChecker) {
		super(chartMenuManager);
		this.delegate = delegate;
		this.areaChecker = areaChecker;
	}

	@Override
	public int getHitIndex(MouseEvent e) {
		if (delegate.isActive() && areaChecker.containsPixel(e.getX())) {
			// 102 beats the drawing module's 101 when both claim the same point.
			return 102;
		}

		return 0;
	}

	@Override
	public void onActivated() {
		delegate.enableSelection();
	}

	@Override
	public void onDeactivated() {
		delegate.disableSelection();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		delegate.onMousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		delegate.onMouseReleased(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		delegate.onMouseMoved(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		delegate.onMouseDragged(e);
	}

	@Override
	public boolean isTooltipEnabled() {
		return true;
	}
}
