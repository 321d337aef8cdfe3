/*
 * Base for a volume column that covers indices minIndex to maxIndex. It keeps the side flag and
 * the column settings, and subclasses build their primary, secondary and tertiary data through the
 * init methods.
 */
package velox.bookmap;

import velox.config.beans.ColumnSettings;

public abstract class AbstractColumn {
	protected final boolean bySide;
	protected final int minIndex;
	protected final int maxIndex;
	protected final ColumnSettings settings;

	public AbstractColumn(boolean bySide, int minIndex, int maxIndex, ColumnSettings settings) {
		this.bySide = bySide;
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		this.settings = settings;
	}

	public abstract void initPrimary();

	public abstract void initSecondary();

	public abstract void initTertiary();

	/**
	 * Gives the bid volume when bySide is true and the ask volume otherwise.
	 */
	protected int selectVolume(BidAskPair x) {
		return bySide ? x.bid : x.ask;
	}

	public boolean isResetOnAggressor() {
		return settings.getColumnResetSettings().isResetConditionalBasedOnAggressor();
	}
}
