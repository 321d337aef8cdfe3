/*
 * Collects drawn items into ten parallel lists, one index per shape, and sends them to native code
 * as arrays with the view's center price, tick size, center time and time step. setShapesCount
 * must run first: it sets rowCount, which addShapes uses for its price threshold and clipping box.
 * Rectangles, clipped lines and text annotations get a type code and style values. Entries that
 * span too far are taken out again, and submitDrawings checks that the lists still line up before
 * the one native call.
 */
package velox.opengl.painter.layers;

import java.util.ArrayList;
import java.util.Set;

import velox.bookmap.AbstractBookmapItem;
import velox.bookmap.BandShape;
import velox.bookmap.DrawingArrays;
import velox.bookmap.DrawingStyle;
import velox.bookmap.ExtendableLine;
import velox.bookmap.ItemSource;
import velox.bookmap.RectangleBase;
import velox.bookmap.RectangleShape;
import velox.bookmap.Segment;
import velox.bookmap.ShapesApi;
import velox.bookmap.TextAnnotation;
import velox.bookmap.TrimmedLine;

public class ShapesLayer extends AbstractLayer implements ShapesApi {

	private native void construct(int x, int y, int width, int height);

	protected ShapesLayer(int x, int y, int width, int height) {
		construct(x, y, width, height);
	}

	public ShapesLayer() {
		this(0, 0, 1, 1);
	}

	/**
	 * Zero until setShapesCount runs. At zero, priceMax and priceThreshold are 0, so any shape
	 * with a nonzero price span is dropped.
	 */
	private int rowCount;

	@Override
	public void setShapesCount(int count) {
		rowCount = count;
		resetNative(count);
	}

	private native void resetNative(int count);

	@Override
	public void addShapes(Set<ItemSource> drawings, double newCenterPrice, double newTickSize, long newCenterTime, long newTimeStep) {
		double priceMax = rowCount * newTickSize;

		// Spans beyond ten visible widths or ten price ranges are dropped below. Example: timeStep
		// 1000 and width 500 give 5,000,000; 100 rows at tick 0.25 give priceMax 25 and
		// priceThreshold 250.
		long timeThreshold = newTimeStep * getWidth() * 10l;
		double priceThreshold = priceMax * 10;

		ArrayList<Integer> drawingTypes = new ArrayList<Integer>();
		ArrayList<Long> startTimes = new ArrayList<Long>();
		ArrayList<Long> endTimes = new ArrayList<Long>();
		ArrayList<Double> startPrices = new ArrayList<Double>();
		ArrayList<Double> endPrices = new ArrayList<Double>();
		ArrayList<Integer> widths = new ArrayList<Integer>();
		ArrayList<Integer> styles = new ArrayList<Integer>();
		ArrayList<Integer> lineColors = new ArrayList<Integer>();
		ArrayList<Integer> fillColors = new ArrayList<Integer>();
		ArrayList<String> texts = new ArrayList<String>();

		// Clipping box for extendable lines. It starts at the center time and half a tick below
		// the center price, and spans width × timeStep in time and rowCount + 1 ticks in price.
		// With center 100, tick 0.25 and 100 rows, that gives 99.875 and a height of 25.25.
		RectangleShape boundary = new RectangleShape(newCenterTime, newCenterPrice - newTickSize / 2, getWidth() * newTimeStep, newTickSize * (rowCount + 1));

		for (ItemSource drawingBase: drawings) {
			// Any item that is not an AbstractBookmapItem aborts the whole call, so nothing is
			// sent for this batch.
			if (!(drawingBase instanceof AbstractBookmapItem)) {
				throw new RuntimeException("Unknown drawing type");
			}
			DrawingStyle drawingStyle = ((AbstractBookmapItem)drawingBase).getEffectiveSource();

			// Type codes sent to native code: 0 BandShape, 1 TrimmedLine, 2 ExtendableLine, 3
			// TextAnnotation.
			int drawingType = -1;

			if (drawingBase instanceof RectangleBase) {
				RectangleBase drawingRect = (RectangleBase)drawingBase;

				startTimes.add(drawingRect.getX());
				endTimes.add(drawingRect.getX() + drawingRect.getWidth());
				startPrices.add(drawingRect.getY());
				endPrices.add(drawingRect.getY() + drawingRect.getHeight());

				// This is an exact class match, so a subclass of BandShape or TrimmedLine throws
				// as unknown.
				if (drawingBase.getClass() == BandShape.class) {
					drawingType = 0;
				} else if (drawingBase.getClass() == TrimmedLine.class) {
					drawingType = 1;
				} else {
					throw new RuntimeException("Unknown shape");
				}

				// Rectangles carry no text, and the null keeps texts as long as the other lists.
				texts.add(null);
			} else if (drawingBase instanceof ExtendableLine) {
				ExtendableLine drawingLine = ((ExtendableLine)drawingBase).extended();
				Segment segment = new Segment(drawingLine.getStartX(), drawingLine.getStartY(), drawingLine.getEndX(), drawingLine.getEndY()).clip(boundary);
				// No part survived clipping. The item is skipped before anything is appended, so
				// nothing needs undoing.
				if (segment == null) {
					continue;
				}
				startTimes.add(segment.getStartX());
				endTimes.add(segment.getEndX());
				startPrices.add(segment.getStartY());
				endPrices.add(segment.getEndY());
				drawingType = 2;
				texts.add(null);
			} else if (drawingBase.getClass() == TextAnnotation.class) {
				TextAnnotation drawingText = (TextAnnotation)drawingBase;

				// A text sits at one point, so both spans are 0 and it passes the threshold check
				// while the thresholds are not negative.
				startTimes.add(drawingText.getTime());
				endTimes.add(drawingText.getTime());
				startPrices.add(drawingText.getPrice2());
				endPrices.add(drawingText.getPrice2());

				drawingType = 3;
				texts.add(drawingText.getDisplayText());
			} else {
				throw new RuntimeException("Unknown shape");
			}

			widths.add(drawingStyle.width);
			styles.add(drawingStyle.lineStyle.getCode());
			lineColors.add(drawingStyle.lineColor.getRGB());
			fillColors.add(drawingStyle.fillColor.getRGB());

			drawingTypes.add(drawingType);

			// The index of the entry just added. Because it is an int, remove(lineIndex) calls the
			// remove-by-index overload rather than remove(Object).
			int lineIndex = startTimes.size() - 1;

			// Drop shapes spanning more than ten visible widths or heights
			if (
				Math.abs(startTimes.get(lineIndex) - endTimes.get(lineIndex)) > timeThreshold
				|| Math.abs(startPrices.get(lineIndex) - endPrices.get(lineIndex)) > priceThreshold
			) {
				// Undo the append in all ten lists so they stay the same length.
				drawingTypes.remove(lineIndex);
				startTimes.remove(lineIndex);
				endTimes.remove(lineIndex);
				startPrices.remove(lineIndex);
				endPrices.remove(lineIndex);
				widths.remove(lineIndex);
				styles.remove(lineIndex);
				lineColors.remove(lineIndex);
				fillColors.remove(lineIndex);
				texts.remove(lineIndex);
			}
		}
		// Runs even when the set is empty or every item was skipped or dropped, and then passes
		// empty lists.
		submitDrawings(drawingTypes, startTimes, endTimes, startPrices, endPrices, widths, styles, lineColors, fillColors, texts, newCenterPrice, newTickSize, newCenterTime, newTimeStep);
	}

	private void submitDrawings(ArrayList<Integer> drawingTypes, ArrayList<Long> startTimes, ArrayList<Long> endTimes, ArrayList<Double> startPrices, ArrayList<Double> endPrices,
			ArrayList<Integer> widths, ArrayList<Integer> styles, ArrayList<Integer> lineColors, ArrayList<Integer> fillColors, ArrayList<String> texts, double newCenterPrice, double newTickSize,
			long newCenterTime, long newTimeStep) {
		// drawingTypes sets the reference length, and any mismatch throws before conversion or the
		// native call.
		if (
			(drawingTypes.size() != startTimes.size()) ||
			(drawingTypes.size() != endTimes.size()) ||
			(drawingTypes.size() != startPrices.size()) ||
			(drawingTypes.size() != endPrices.size()) ||
			(drawingTypes.size() != widths.size()) ||
			(drawingTypes.size() != styles.size()) ||
			(drawingTypes.size() != lineColors.size()) ||
			(drawingTypes.size() != fillColors.size()) ||
			(drawingTypes.size() != texts.size()))
		{
			throw new RuntimeException("Length of arrays should be equal");
		}

		// Conversion happens only after the length check, and the four view values pass through
		// unchanged.
		setDrawings(DrawingArrays.toIntArray(drawingTypes), DrawingArrays.toLongArray(startTimes), DrawingArrays.toLongArray(endTimes), DrawingArrays.toDoubleArray(startPrices), DrawingArrays.toDoubleArray(endPrices), DrawingArrays.toIntArray(widths),
				DrawingArrays.toIntArray(styles), DrawingArrays.toIntArray(lineColors), DrawingArrays.toIntArray(fillColors), DrawingArrays.toStringArray(texts), newCenterPrice, newTickSize, newCenterTime, newTimeStep);
	}

	private native void setDrawings(int[] drawingTypes, long[] startTimes, long[] endTimes, double[] startPrices, double[] endPrices, int[] widths, int[] styles, int[] lineColors, int[] fillColors, String[] texts, double newCenterPrice, double newTickSize, long newCenterTime, long newTimeStep);

	private static native void initFieldId();

	static {
		initFieldId();
	}
}
