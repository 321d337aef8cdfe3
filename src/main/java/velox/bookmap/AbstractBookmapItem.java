/*
 * Base for chart items that sit at a time and price and are drawn with a style, which is
 * brightened while the item is flipped; the item's index stays null until set.
 */
package velox.bookmap;

public abstract class AbstractBookmapItem
		implements IdentifiedItem, ItemSource {

	protected long timestamp;
	protected double price;
	protected boolean flipped = false;
	protected DrawingStyle source;
	private Integer index = null;

	protected AbstractBookmapItem(DrawingStyle source) {
		this.source = source;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Flipped items get a new brighter copy on each call, so the stored source style itself is
	 * never changed by flipping.
	 */
	public DrawingStyle getEffectiveSource() {
		return flipped ? source.copyBrighter() : source;
	}

	public DrawingStyle getSource() {
		return source;
	}

	@Override
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
