/*
 * Draws a horizontal three-pixel bar across the full width of a transparent panel, centred
 * vertically, in a colour that callers can change.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class ColorBarPanel extends JPanel {

	private Color barColor = Color.BLACK;
	
	public ColorBarPanel() {
		super();
		setOpaque(false);
	}

	public void setBarColor(Color barColor) {
		this.barColor = barColor;
	}
	
	public Color getBarColor() {
		return barColor;
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		g.setColor(barColor);
		int barWidth = 3;
		// This is the vertical offset that centres the bar: for a height of 20, it is (20 - 3) / 2
		// = 8, so rows 8 to 10 are filled.
		int barX = (getHeight() - barWidth) / 2;
		g.fillRect(0, barX, getWidth(), barWidth);
	}
}
