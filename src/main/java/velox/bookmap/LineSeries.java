/*
 * Draws dashed horizontal lines, one per entry in values, each at the center of a bar. Bar indices
 * are counted from the opposite end, and each line runs from x + offset to the right edge. setData
 * copies the array, so later changes to the caller's array do not affect drawing. The style picks
 * the dash pattern.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Arrays;

public class LineSeries extends BaseLayer implements GhostLinesApi {

	// specified in setColor
	Color color = Color.WHITE;

	// specified in setStyle
	int style = 1;

	// specified in setLineWidth
	int lineWidth = 1;

	// data
	int count = 0;
	int[] values;
	int offset;

	public LineSeries(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	public LineSeries() {
		this(0, 0, 1, 1);
	}

	@Override
	public void onChange() {
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void setStyle(int style) {
		this.style = style;
	}

	@Override
	public void setLineWidth(int width) {
		this.lineWidth = width;
	}

	@Override
	public void setData(int count, int[] values, int offset) {
		this.count = count;
		// A null array is treated as empty, so paint draws no lines while count still applies.
		if (values == null) {
			values = new int[0];
		}
		this.values = Arrays.copyOf(values, values.length);
		this.offset = offset;
	}

	@Override
	public void paintContent(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		super.paintContent(size, g);

		int clientHeight = size.height - this.y - 1;
		if (this.count == 0) {
			return;
		}

		// Style 0 gives 4-pixel dashes with 12-pixel gaps, and style 1 gives 16 and 16. Any other
		// value throws here at paint time, not in setStyle.
		switch (style) {
		case 0:
			g.setStroke(new BasicStroke(this.lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
					new float[] { 4, 12 }, 0));
			break;
		case 1:
			g.setStroke(new BasicStroke(this.lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
					new float[] { 16, 16 }, 0));
			break;
		default:
			throw new RuntimeException("Unknown line style");
		}
		g.setColor(color);

		BarGeometry geom = new BarGeometry(this.dataProvider, this.height, this.count);

		for (int i = 0; i < this.values.length; ++i) {
			// Values count bars from the other end. For example, with count 10, value 0 maps to
			// bar 9.
			int index = this.count - this.values[i] - 1;

			int x1 = this.offset + this.x;
			// y1 and y2 are the same, so each line is horizontal.
			int y1 = clientHeight - geom.indexToCenter(index);
			int x2 = this.width + this.x;
			int y2 = clientHeight - geom.indexToCenter(index);

			g.drawLine(x2, y2, x1, y1);
		}
	}

}
