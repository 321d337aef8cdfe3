/*
 * Stores arrays of packed RGB ints and draws them as a heatmap into a scroll buffer. Each array in
 * rows becomes one pixel column at x equal to its list position, with one entry per bar. Data is
 * staged by prepareData and written by update starting at a given position. moveContent drops
 * arrays that scrolled off the left. renderedRows counts how many arrays are already drawn, so a
 * fast move draws only the rest.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class RowHeatmap extends BufferedScrollLayer implements HeatmapRows {

	private final ArrayList<int[]> rows = new ArrayList<int[]>();
	private int renderedRows = 0;
	private int[][] pendingRows;
	private Color bgcolor = new Color(0, 0, 0, 0);

	@Override
	protected void drawContent(Graphics2D g, boolean fastMove) {

		// Only a fast move keeps earlier columns in the buffer. Any other redraw clears and starts
		// from zero.
		if (!fastMove) {
			renderedRows = 0;
		}

		if (renderedRows == 0) {
			g.setBackground(bgcolor);
			g.clearRect(0, 0, this.width, this.height);
		}

		int count = rows.size();

		int columns = count == 0 ? 0 : rows.get(0).length;
		if (count == 0 || columns == 0 || renderedRows >= count) {
			return;
		}

		int last = count - 1;

		BarGeometry geom = new BarGeometry(this.dataProvider, this.height, columns);

		for (int i = 0; i < columns; ++i) {
			for (int j = this.renderedRows; j <= last; ++j) {

				int len = 1;
				int value = rows.get(j)[i];

				// Extends a run while following arrays share the same color at bar i. The run
				// never includes the last array.
				for (; j + len < last; ++len) {
					if (rows.get(j + len)[i] != value) {
						break;
					}
				}
				// new Color(int) reads the low 24 bits as RGB and gives an opaque color.
				g.setColor(new Color(value));
				int yStart = geom.indexToPixel(i);
				int yEnd = geom.barEnd(i);

				if (len == 1) {
					g.drawLine(j, yStart, j, yEnd);
				} else {
					// The + 1 treats barEnd as inclusive, matching the drawLine from yStart to
					// yEnd.
					g.fillRect(j, yStart, len, yEnd - yStart + 1);
				}
				j += len - 1;
				// The last array is stretched to the right edge. For example, with five equal
				// arrays and last = 4, the run covers 0..3, then x 4 is drawn and filled out to
				// width.
				if (j == last) {
					g.fillRect(j, yStart, this.width - j, yEnd - yStart + 1);
				}
			}
		}

		// Every stored array is now drawn, so the next fast move starts after them.
		renderedRows = last + 1;
	}

	@Override
	public void moveContent(int pixels) {
		super.moveContent(pixels);

		if (pixels != 0) {
			assert pixels > 0;
			// At most the whole list is removed. renderedRows shifts by the same amount so it
			// still counts drawn arrays among those left, floored at 0.
			int skip = Math.min(this.rows.size(), pixels);
			this.rows.subList(0, skip).clear();
			renderedRows -= skip;
			renderedRows = Math.max(0, renderedRows);
		}
	}

	@Override
	public void setColor(Color color) {
		this.bgcolor = color;
	}

	@Override
	public void clear() {
		this.rows.clear();
		renderedRows = 0;
		invalidate();
	}

	@Override
	public void prepareData(int[][] rows) {
		this.pendingRows = rows;
	}

	@Override
	public void update(int rowIndex) {
		// Writes the staged arrays from rowIndex on, overwriting existing entries or appending at
		// the end. The asserts, checked only when assertions are enabled, require no gap,
		// non-empty data, and the same length as the stored arrays.
		int count = pendingRows.length;
		int rowLength = count == 0 ? 0 : pendingRows[0].length;

		assert this.rows.size() >= rowIndex;
		assert count > 0 && rowLength > 0;
		assert this.rows.isEmpty() || this.rows.get(0).length == rowLength;

		int index = rowIndex;
		for (int i = 0; i < count; ++i) {
			if (this.rows.size() == index) {
				this.rows.add(pendingRows[i]);
			} else {
				this.rows.set(index, pendingRows[i]);
			}
			++index;
		}
		// Lowering renderedRows to rowIndex makes a fast move redraw every array from the first
		// changed one on.
		renderedRows = Math.min(renderedRows, rowIndex);
		invalidate();
	}

	@Override
	public void onChange() {
	}

	@Override
	public int rowAtY(int y) {
		// The bar count is the length of the first stored array, so these helpers need at least
		// one array stored.
		int levels = this.rows.size() == 0 ? 0 : this.rows.get(0).length;
		assert levels > 0;
		return new BarGeometry(super.dataProvider, this.height, levels).pixelToIndex(y);
	}

	@Override
	public int middleOfRow(int row) {
		int levels = this.rows.size() == 0 ? 0 : this.rows.get(0).length;
		assert levels > 0;
		return new BarGeometry(super.dataProvider, this.height, levels).indexToCenter(row);
	}

	@Override
	public int getRowHeight() {
		int levels = this.rows.size() == 0 ? 0 : this.rows.get(0).length;
		assert levels > 0;
		return new BarGeometry(super.dataProvider, this.height, levels).getBarWidthInt();
	}

}
