/*
 * Draws a label for one bar: a background bar at the right edge sized to the text, and one or two
 * numbers divided by multiplier. setData chooses the bar and values. paint skips when count is
 * zero or both values are zero. paint relies on initPaint having created textRenderer.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import velox.common.Utils;
import velox.opengl.painter.data.Alignment;

public class VolumeLabels extends BaseLayer implements MultiColorLayer {

	private Color primaryTextColor, highlightColor, textColor, barColor;

	// specified in setData()
	private int count = 0;
	private int index;
	private int value1, value2;
	private boolean highlighted;

	private int fontSize = 8;

	private TextRenderer textRenderer;

	// specified in setMultiplier
	private double multiplier = 1.0;

	@Override
	protected void initPaint(Graphics2D g) {
		textRenderer = new TextRenderer(g, true);
	}

	private VolumeLabels(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public VolumeLabels() {
		this(0, 0, 1, 1);
	}

	@Override
	public void onChange() {
	}

	@Override
	public void setData(int columns, int row, int value1, int value2, boolean highlight) {
		this.count = columns;
		// The row is counted from the other end of the bar layout. For example, columns 10 and row
		// 0 give index 9.
		this.index = columns - row - 1;
		this.value1 = value1;
		this.value2 = value2;
		this.highlighted = highlight;
	}

	@Override
	public void setColors(Color primaryTextColor, Color highlightColor, Color textColor, Color barColor) {
		this.primaryTextColor = primaryTextColor;
		this.highlightColor = highlightColor;
		this.textColor = textColor;
		this.barColor = barColor;
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		super.paint(size, g);

		int countLocal = this.count;
		if (countLocal == 0 || (value1 == 0 && value2 == 0)) {
			return;
		}

		int clientHeight = size.height - y - 1;

		BarGeometry geom = new BarGeometry(super.dataProvider, this.height, countLocal);

		textRenderer.setFontSize(g, fontSize, Alignment.center, fontSize);

		// The full text is value2 followed by value1 in parentheses. When value2 is 0 it is just
		// value1, and when value1 is 0 it is just value2.
		String value1String = Utils.formatNumber(value2 / multiplier);
		String value2String = "(" + Utils.formatNumber(value1 / multiplier) + ")";
		String totalString = value2 == 0 ? Utils.formatNumber(value1 / multiplier) : value1String + (value1 == 0 ? "" : value2String);

		// The 2 extra pixels pad the text. The bar and the text both start at x + width -
		// stringWidth, so they are right-aligned together.
		int stringWidth = textRenderer.stringWidth(g, totalString) + 2;
		// hardY is the screen y at the bar's indexToPixel end, and barHeight is the span down to
		// barEnd. The text height is never less than the font height.
		int hardY = clientHeight - geom.indexToPixel(this.index);
		int barHeight = hardY - (clientHeight - geom.barEnd(this.index));
		int textHeight = Math.max(barHeight, textRenderer.getHeight());

		g.setColor(barColor);
		g.fillRect(this.x + this.width - stringWidth, hardY - barHeight, stringWidth, barHeight);

		// text box reaches 10px beyond the bar on top and bottom
		hardY -= textHeight + 10;
		// When textHeight equals barHeight, the box is centered on the bar, so centered text lines
		// up with it.
		textHeight += 20;

		// With one number it uses the highlight or text color. Otherwise value2 is drawn in the
		// primary color, then value1 in parentheses right after it.
		if (value2 == 0) {
			g.setColor(highlighted ? highlightColor : textColor);
			textRenderer.drawText(g, Utils.formatNumber(value1 / multiplier), this.x + this.width - stringWidth, hardY, stringWidth, textHeight);
		} else {
			int x = this.x + this.width - stringWidth;
			g.setColor(primaryTextColor);
			int stringLength = textRenderer.stringWidth(g, value1String);
			textRenderer.drawText(g, value1String, x, hardY, stringLength, textHeight);
			x += stringLength;
			if (value1 != 0) {
				g.setColor(highlighted ? highlightColor : textColor);
				stringLength = textRenderer.stringWidth(g, value2String);
				textRenderer.drawText(g, value2String, x, hardY, stringLength, textHeight);
			}
		}
	}

	@Override
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}

	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

}
