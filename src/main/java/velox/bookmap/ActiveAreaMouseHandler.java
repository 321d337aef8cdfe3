/*
 * Lets a drawing input handler claim chart mouse input with hit index 101, either while a drawing
 * is in progress and the x pixel lies inside the area, or when a drawing lies under the pointer,
 * and passes its click, press, release, move, drag, enter and exit events to that handler.
 */
package velox.bookmap;

import java.awt.event.MouseEvent;

public class ActiveAreaMouseHandler extends ChartMouseModule {

	private final DrawingInputHandler delegate;
	private final PixelRange areaChecker;
	private ItemSource hitItem;

	public ActiveAreaMouseHandler(SettingsNavigator chartMenuManager, DrawingInputHandler delegate, PixelRange areaChecker) {
		super(chartMenuManager);
		this.delegate = delegate;
		this.areaChecker = areaChecker;
	}

	@Override
	public int getHitIndex(MouseEvent e) {
		// Cleared first so that a miss, or any hit while drawing, leaves nothing to select when
		// onActivated runs.
		hitItem = null;

		// While drawing, only the x pixel counts, so the vertical position never ends the claim.
		if (delegate.isDrawing()) {
			if (areaChecker.containsPixel(e.getX())) {
				return 101;
			}
		} else {
			hitItem = delegate.findDrawingAt(e);

			if (hitItem != null) {
				return 101;
			}
		}

		return 0;
	}

	@Override
	public void onActivated() {
		delegate.setSelectedDrawing(hitItem);
	}

	@Override
	public void onDeactivated() {
		delegate.setSelectedDrawing((ItemSource)null);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		delegate.mouseDragged(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		delegate.mouseMoved(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		delegate.mouseClicked(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		delegate.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		delegate.mouseReleased(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		delegate.mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		delegate.mouseExited(e);
	}

	@Override
	public boolean isTooltipEnabled() {
		return true;
	}
}
