/*
 * Timestamped group of an instrument info event, a notes event and a counters event, each created
 * at the bundle time and cloned one by one when the bundle is copied.
 */
package velox.bookmap;

public class InstrumentBundle extends TimedItem {
	
	public InstrumentInfoEvent instruments;
	public NotesEvent bookSnapshot;
	public CountersEvent tradeStats;

	public InstrumentBundle(long timestamp) {
		super(timestamp);
		instruments = new InstrumentInfoEvent(timestamp);
		bookSnapshot = new NotesEvent(timestamp);
		tradeStats = new CountersEvent(timestamp);
	}
	
	/**
	 * Each field of item is cloned, so none may be null.
	 */
	public InstrumentBundle(InstrumentBundle item) {
		super(item.timestamp);
		instruments = (InstrumentInfoEvent) item.instruments.clone();
		bookSnapshot = (NotesEvent) item.bookSnapshot.clone();
		tradeStats = (CountersEvent) item.tradeStats.clone();
	}
	
	@Override
	public Object clone() {
		return new InstrumentBundle(this);
	}


}
