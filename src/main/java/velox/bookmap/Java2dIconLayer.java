/*
 * Keeps a list of bitmap icons, each anchored at a column and a value, draws them over the bar
 * layout, and reports how close a pixel is to any icon. moveContent shifts every column left and
 * discards icons that pass column 0. paint and getDataInPixelScore map values to pixels with the
 * same interpolation between the first and last bar centers. When highlighted is set, the
 * brightened copy made in addIcon is drawn instead of the original.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayList;

import velox.common.Utils;

public class Java2dIconLayer extends BaseLayer implements IconApi {

	/**
	 * One icon: its anchor column and value, the original and brightened images, and pixel offsets
	 * applied when drawing.
	 */
	static class PlacedIcon {
		int column;
		double value;
		BufferedImage image;
		BufferedImage scaledImage;
		int xOffset;
		int yOffset;

		private PlacedIcon() {
		}

		/**
		 * Offset from the anchor y to the image's top edge, which puts the image's bottom yOffset
		 * pixels above the anchor.
		 */
		int getDrawY() {
			return -image.getHeight() - yOffset;
		}
	}

	// data
	private final ArrayList<PlacedIcon> icons = new ArrayList<PlacedIcon>();

	// specified in reset
	private int count;

	/**
	 * Set to -1 by reset. removeLastIcon drops trailing icons whose column equals this value.
	 */
	private int lastColumn;

	// specified in setScoreTolerance
	private int scoreTolerance = 3;

	// specified in setHighlighted
	private boolean highlighted = false;

	public Java2dIconLayer() {
		this(0, 0, 1, 1);
	}

	private Java2dIconLayer(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	@Override
	public void onChange() {
	}

	@Override
	public void removeLastIcon() {
		// Pops icons from the end for as long as their column matches lastColumn. It stops at the
		// first different column or when the list is empty.
		while (!icons.isEmpty() && icons.get(icons.size() - 1).column == lastColumn) {
			icons.remove(icons.size() - 1);
		}
	}

	@Override
	public void reset(int rowCount) {
		this.count = rowCount;
		lastColumn = -1;
		icons.clear();
	}

	@Override
	public void addIcon(int x, double y, BufferedImage image, int xOffset, int yOffset) {
		// The new column is compared only with the first, leftmost icon. An equal or larger column
		// is accepted. For example, if the first icon is at 5, adding column 3 throws.
		if (!icons.isEmpty() && icons.get(0).column > x) {
			throw new RuntimeException("Invalid icons order: adding " + x + " while 0th is " + icons.get(0).column);
		}
		PlacedIcon newIcon = new PlacedIcon();
		newIcon.column = x;
		newIcon.value = y;
		newIcon.image = image;
		newIcon.scaledImage = scaleImage(image);
		newIcon.xOffset = xOffset;
		newIcon.yOffset = yOffset;
		this.icons.add(newIcon);
	}

	private BufferedImage scaleImage(BufferedImage image) {
		// A factor of 1.2 on all four bands with zero offsets multiplies color and alpha by 1.2,
		// clamped at the maximum. The null destination makes filter allocate a new image.
		float[] scales = { 1.2f, 1.2f, 1.2f, 1.2f };
		float[] offsets = new float[4];
		RescaleOp rop = new RescaleOp(scales, offsets, null);

		return rop.filter(image, null);
	}

	@Override
	public void paint(Dimension size, Graphics2D g) {
		if (!visible) {
			return;
		}
		super.paint(size, g);

		int clientHeight = size.height - this.y - 1;

		// With no rows from reset there is no bar layout to map values onto.
		if (this.count == 0) {
			return;
		}

		Shape oldClip = g.getClip();
		// The clip limits drawing to the layer's horizontal span above clientHeight, so icons
		// pushed past the edges by their offsets are cut. The old clip is restored at the end.
		g.setClip(new Rectangle(this.x, 0, this.width, clientHeight));

		BarGeometry geom = new BarGeometry(super.dataProvider, this.height, this.count);

		int pixelMin = geom.indexToCenter(0.0);
		// Same mapping as DotMarker: pixels per unit of value between the first and last bar
		// centers.
		double yStep = (double) (geom.indexToCenter(count - 1) - pixelMin) / (count - 1);

		for (PlacedIcon icon : icons) {
			int xMiddle = this.x + icon.column;
			int y = clientHeight - (pixelMin + (int) (yStep * icon.value));
			g.drawImage(highlighted ? icon.scaledImage : icon.image, xMiddle + icon.xOffset, (int) (y + icon.getDrawY() + 0.5), null);
		}

		g.setClip(oldClip);
	}

	@Override
	public void moveContent(int pixels) {
		super.moveContent(pixels);
		// Icons that become negative are removed only as a leading run. This relies on the list
		// staying ordered by column. For example, columns 2, 5, 9 moved by 4 become -2, 1, 5, and
		// only the first is dropped.
		icons.forEach(icon -> icon.column -= pixels);
		int removeFrom = 0;
		while (removeFrom != icons.size() && icons.get(removeFrom).column < 0) {
			++removeFrom;
		}
		icons.subList(0, removeFrom).clear();
	}

	@Override
	public int getDataInPixelScore(int x, int y) {
		if (!visible || this.count == 0) {
			return 0;
		}

		BarGeometry geom = new BarGeometry(super.dataProvider, this.height, this.count);
		int pixelMin = geom.indexToCenter(0.0);
		double yStep = (double) (geom.indexToCenter(count - 1) - pixelMin) / (count - 1);

		int result = 0;
		for (PlacedIcon icon : icons) {
			int score = scoreIcon(x, y, icon, pixelMin, yStep);
			if (score > result) {
				result = score;
			}
		}
		return result;
	}

	/**
	 * Builds the icon's bounding box in layer pixels and turns the Utils.sumDistances result into
	 * a score.
	 */
	private int scoreIcon(int x, int y, PlacedIcon icon, int pixelMin, double yStep) {
		int left = this.x + icon.column + icon.xOffset;
		int right = left + icon.image.getWidth();
		int targetY = this.height - (pixelMin + (int) (yStep * icon.value));
		int top = targetY + icon.getDrawY();
		int bottom = top + icon.image.getHeight();

		int score = Utils.sumDistances(left, right, top, bottom, x, y);
		// A distance of 0 scores tolerance + 1 (4 with the default 3), and a distance equal to the
		// tolerance scores 1. Anything farther scores 0.
		if (score > scoreTolerance) {
			return 0;
		}
		return 1 + scoreTolerance - score;
	}

	@Override
	public void setScoreTolerance(int scoreTolerance) {
		this.scoreTolerance = scoreTolerance;
	}

	@Override
	public void setHighlighted(boolean value) {
		this.highlighted = value;
	}

}
