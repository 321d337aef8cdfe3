/*
 * Timestamped holder of one prices event; copying clones that event so the copy and the source do
 * not share it.
 */
package velox.bookmap;

public class VolumeProfileBundle extends TimedItem {

	public PricesEvent volumeProfile;

	public VolumeProfileBundle(long timestamp) {
		super(timestamp);
		volumeProfile = new PricesEvent(timestamp);
	}
	
	public VolumeProfileBundle(VolumeProfileBundle item) {
		super(item.timestamp);
		volumeProfile = (PricesEvent) item.volumeProfile.clone();
	}
	
	@Override
	public Object clone() {
		return new VolumeProfileBundle(this);
	}

}
