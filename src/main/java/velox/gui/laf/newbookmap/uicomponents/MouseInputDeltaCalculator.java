/*
 * Tracks the horizontal drag position against the press point and turns it into clamped step sizes
 * that a caller polls during a drag.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

public class MouseInputDeltaCalculator implements MouseInputListener{

	private int dragX;
	private int pressX;
	private int lastDelta;
	
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		lastDelta = 0;
		pressX = e.getX();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
        
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		dragX = e.getX();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
        
	}
	
	/**
	 * Returns the movement since the previous call and caps large jumps. For example, press at 100
	 * and drag to 150: the first call gives 50, clamped to 10, and a second call without further
	 * drag gives 0. Anything above 30 becomes 10, and anything below -30 becomes -10.
	 */
	public int computeDelta(){
		int delta = dragX - pressX;
        int instantDelta =delta-lastDelta;
        lastDelta = delta;
        instantDelta = instantDelta>30?10:instantDelta<-30?-10:instantDelta;
        System.out.println("delta"+instantDelta);
    	return instantDelta;
	}

}
