/*
 * Pans a BookMapChart by mouse drag and shows an open or closed hand cursor while the pointer is
 * over the draggable part of the chart. attach registers it as mouse, motion and wheel listener on
 * a component, and detach removes it. setPanel must come before attach or detach, since both read
 * the panel's hover event. Each drag step scrolls the panel by how far the pointer moved since the
 * last step.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ChartDragger extends MouseAdapter {

	private static Cursor openHandCursor;
	private static Cursor closedHandCursor;

	// Drag logic
	protected BookMapChart panel;
	protected BottomChart callback;

	// Mouse interaction logic
	private Cursor currentCursor;
	private Point dragStart;

	private boolean attached = false;

	/**
	 * The cursors are static and rebuilt by each new instance, so the static getters return null
	 * until one is built.
	 */
	public ChartDragger() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		openHandCursor = toolkit.createCustomCursor(
				IconLoader.loadIcon("resources/icons/cursors/openhand.png", false)
						.getImage(),
				new Point(0, 0), "drag_hand");
		closedHandCursor = toolkit.createCustomCursor(
				IconLoader.loadIcon("resources/icons/cursors/closedhand.png", false)
						.getImage(),
				new Point(0, 0), "drag_hand_pressed");
		currentCursor = openHandCursor;
	}

	public void setPanel(BookMapChart panel) {
		this.panel = panel;
	}

	public void setCallback(BottomChart callback) {
		this.callback = callback;
	}
	
	public static Cursor getOpenHandCursor() {
		return openHandCursor;
	}
	
	public static Cursor getClosedHandCursor() {
		return closedHandCursor;
	}

	private void panBy(int x, int y) {
		panel.scroll(x, y);
	}

	private void restoreDefaultCursor(Component source) {
		Cursor defaultCursor = Cursor.getDefaultCursor();
		if (source.getCursor() != defaultCursor) {
			source.setCursor(defaultCursor);
		}
	}

	/**
	 * A press at (100, 50) then a drag to (110, 45) scrolls by (10, -5), and (110, 45) becomes the
	 * new start.
	 */
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		if (dragStart != null) {
			if (dragStart.x != e.getX() || dragStart.y != e.getY()) {
				panBy(e.getX() - dragStart.x, e.getY() - dragStart.y);
				dragStart = new Point(e.getX(), e.getY());
			}
		}
	}

	/**
	 * Only a press on the draggable area starts a drag.
	 */
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if (isOnDraggableArea(e)) {
			currentCursor = closedHandCursor;
			updateCursor();
			dragStart = new Point(e.getX(), e.getY());
		}
	}

	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		if (isOnDraggableArea(e))
			updateCursor();
	}

	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		// Any release ends the drag, but the cursor turns back to the open hand only over the
		// area.
		dragStart = null;
		if (isOnDraggableArea(e)) {
			currentCursor = openHandCursor;
			updateCursor();
		}
	}
	
	private void updateCursor() {
		// The cursor is left alone while the panel is drawing.
		if (panel != null && !panel.isDrawing()) {
			panel.setCursor(currentCursor);
		}
	}
	
	public void attach(Component comp) {
		// A second attach does nothing until detach; the cursor is set only if the panel's hover
		// event lies on the area.
		if (comp != null && !attached) {
			currentCursor = openHandCursor;	
			if (isOnDraggableArea(panel.getHoverEvent())) {
				updateCursor();
			}
			dragStart = null;
			comp.addMouseListener(this);
			comp.addMouseMotionListener(this);
			comp.addMouseWheelListener(this);
			attached = true;
		}
	}
	
	public void detach(Component comp, boolean restoreDefaultCursor) {
		if (comp != null && attached) {
			comp.removeMouseListener(this);
			comp.removeMouseMotionListener(this);
			comp.removeMouseWheelListener(this);
			if (isOnDraggableArea(panel.getHoverEvent()) && restoreDefaultCursor) {
				restoreDefaultCursor(comp);
			}
			attached = false;
		}
	}

	/**
	 * The chart moves under a pointer that stands still, so the hand cursor is set again at the
	 * pointer's last position on every repaint, while dragging is on.
	 */
	public void refreshCursor(MouseEvent lastEvent) {
		if (attached && isOnDraggableArea(lastEvent)) {
			updateCursor();
		}
	}

	private boolean isOnDraggableArea(MouseEvent e) {
		if (e == null) {
			return false;
		}
		
		// Points on the heatmap price axis are not draggable.
		return panel.isInsideChart(e.getPoint()) && !panel.isOnHeatmapPriceAxis(e);
	}

}
