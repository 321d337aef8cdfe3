/*
 * Paints a box across the layer's width at the top of the paint area, with a fill, a one-pixel
 * border and text centered inside. Colors, text and font size come from the setters.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import velox.opengl.painter.data.Alignment;

public class TextLabel extends BaseLayer implements ThreeColorLayer {

	private Color textColor, borderColor, fillColor;
	private int fontSize = 8;
	private String text = "?";

	public TextLabel() {
		super(0, 0, 1, 1);
	}

	@Override
	public void setColors(Color textColor, Color borderColor, Color fillColor) {
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.fillColor = fillColor;
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void onChange() {
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		super.paint(size, g);

		TextRenderer text = new TextRenderer(g);
		text.setFontSize(g, fontSize, Alignment.center, fontSize);

		// The box height is fontSize + 2 but never below 18. For example, font 8 gives 18 and font
		// 20 gives 22.
		int h = Math.max(fontSize + 2, 18);
		int w = this.width;

		g.setColor(fillColor);
		g.fillRect(this.x, 0, w, h);

		g.setColor(borderColor);
		g.setStroke(new BasicStroke(1F));
		// drawRect starting one pixel before and spanning w + 1 outlines the pixels just outside
		// the filled area on each side.
		g.drawRect(this.x - 1, -1, w + 1, h + 1);

		g.setColor(textColor);
		text.drawText(g, this.text, this.x, 0, w, h);
	}

	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

}
