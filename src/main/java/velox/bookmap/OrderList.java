/*
 * Draws one order string per bar row, each on a colored background bar. The first character is a
 * sign: '-' means minus, '+' means plus, and anything else means both. A both row gets a bar split
 * between the plus and minus colors and neutral text. The text shown is the string after that
 * first character. All bars are painted in a first pass, so text ends up on top even where
 * enlarged bars reach into neighbouring rows. String i goes to bar count - i - 1, which puts the
 * first string at the end of the layout opposite index 0.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

public class OrderList extends BaseLayer implements DomOrdersApi {

	private String[] orders = new String[0];
	private Color plusTextColor, minusTextColor, neutralTextColor;
	private Color plusBarColor, minusBarColor;
	private int fontSize = 8;

	public OrderList() {
		super(0, 0, 1, 1);
	}

	@Override
	public void setOrders(String[] orders) {
		this.orders = orders;
	}

	@Override
	public void setColors(Color plusTextColor, Color minusTextColor, Color neutralTextColor, Color plusBarColor,
			Color minusBarColor) {
		this.plusTextColor = plusTextColor;
		this.minusTextColor = minusTextColor;
		this.neutralTextColor = neutralTextColor;
		this.plusBarColor = plusBarColor;
		this.minusBarColor = minusBarColor;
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

		final int count = orders.length;
		if (count == 0) {
			return;
		}
		TextRenderer textRenderer = new TextRenderer(g);

		BarGeometry geom = new BarGeometry(super.dataProvider, this.height, count);
		// Bars are made at least fontSize + 4 tall. barDelta is the added height, and half of it
		// is subtracted from the y position to keep the bar centered on its row. For example, a
		// geometry width of 6 with font 8 gives barWidth 12, barDelta 6 and a shift of 3.
		int barWidth = geom.getBarWidthInt();
		barWidth = Math.max(barWidth, fontSize + 4);
		int barDelta = Math.max(0, barWidth - geom.getBarWidthInt());

		textRenderer.setFontSize(g, fontSize, contentAlignment, fontSize);

		int textX = this.x + 1;
		int clientHeight = size.height - this.y - 1;
		int clientWidth = this.width - 2;

		for (int i = 0; i < count; ++i) {
			if (orders[i] == null || orders[i].isEmpty()) {
				continue;
			}
			boolean plus = false;
			boolean minus = false;

			if (orders[i].charAt(0) == '-') {
				minus = true;
			} else if (orders[i].charAt(0) == '+') {
				plus = true;
			} else {
				plus = true;
				minus = true;
			}

			int barY = clientHeight - geom.barEnd(count - i - 1) - 1 - barDelta / 2;
			// Stepping 2px lower also moves the bar in the second pass's barEnd-based y.
			barY += 2; // bars sit 2px lower than the text

			if (plus && minus) {
				g.setColor(plusBarColor);
				// The right half's width is width - width / 2, so odd widths are fully covered.
				// For example, width 7 splits into 3 and 4.
				g.fillRect(this.x, barY, this.width / 2, barWidth);
				g.setColor(minusBarColor);
				g.fillRect(this.x + this.width / 2, barY, this.width - this.width / 2, barWidth);
			} else {
				g.setColor(plus ? plusBarColor : minusBarColor);
				g.fillRect(this.x, barY, this.width, barWidth);
			}
		}

		for (int i = 0; i < count; ++i) {
			if (orders[i] == null || orders[i].isEmpty()) {
				continue;
			}

			Color textColor = null;
			if (orders[i].charAt(0) == '-') {
				textColor = minusTextColor;
			} else if (orders[i].charAt(0) == '+') {
				textColor = plusTextColor;
			} else {
				textColor = neutralTextColor;
			}

			// Same y as the bar before its 2px shift, with the enlarged barWidth used as the text
			// box height.
			int textY = clientHeight - geom.barEnd(count - i - 1) - 1 - barDelta / 2;

			g.setColor(textColor);
			// substring(1) drops the sign character for every string, neutral ones included. A
			// one-character string draws empty text.
			textRenderer.drawText(g, orders[i].substring(1), textX, textY, clientWidth, barWidth);
		}
	}

	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

}
