/*
 * Timestamped holder of one pages snapshot event; copying clones that event so the copy and the
 * source do not share it.
 */
package velox.bookmap;

public class MarketDepthBundle extends TimedItem {

	public PagesSnapshotEvent marketDepth;

	public MarketDepthBundle(long timestamp) {
		super(timestamp);
		marketDepth = new PagesSnapshotEvent(timestamp);
	}
	
	public MarketDepthBundle(MarketDepthBundle item) {
		super(item.timestamp);
		marketDepth = (PagesSnapshotEvent) item.marketDepth.clone();
	}
	
	@Override
	public Object clone() {
		return new MarketDepthBundle(this);
	}

}
