/*
 * Applies a stream of events to current market state. AD events set the best bid and ask fields
 * and DEPTH events update the DepthBook. MBO send, replace and cancel events reach the
 * OrderBookMbo only when AppVersion.debug is set. Null events and other event types are ignored,
 * and any failure in MBO handling surfaces as an unchecked ProcessingException carrying the cause.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;

public class MboEventProcessor {
	public static class ProcessingException extends RuntimeException {
		public ProcessingException(Exception e) {
			super(e);
		}

	}

	/**
	 * Read once at class load, so changing AppVersion.debug later has no effect here.
	 */
	static private final boolean debugEnabled = AppVersion.debug;
	public int eventCount = 0;
	public final DepthBook book = new DepthBook();
	private OrderBookMbo mboBook = new OrderBookMbo();

	/**
	 * Both stay null until the first AD event arrives.
	 */
	public Integer bestBid = null, bestAsk = null;
	
	public void handleEvent(Event event) {
		if (event == null) {
			return;
		}

		switch(event.eventType) {
		case AD:
			AdEvent ask = (AdEvent)event;
			bestBid = ask.bestBid;
			bestAsk = ask.bestAsk;
			break;
		case DEPTH:
			DepthEvent depth = (DepthEvent)event;
			book.updateLevel(depth);
			break;
		case MBO_SEND:
			if (debugEnabled) {
				// Casting or order-book errors are wrapped so that callers catch a single
				// unchecked type.
				try {
					MboSendEvent mboSend = (MboSendEvent)event;
					mboBook.send(mboSend.orderId, mboSend.isBid, mboSend.price, mboSend.size);
				}
				catch (Exception e) {
					throw new ProcessingException(e);
				}
			}
			break;
		case MBO_REPLACE:
			if (debugEnabled) {
				try {
					MboReplaceEvent mboReplace = (MboReplaceEvent)event;
					mboBook.replace(mboReplace.orderId, mboReplace.price, mboReplace.size);
				}
				catch (Exception e) {
					throw new ProcessingException(e);
				}
			}
			break;
		case MBO_CANCEL:
			if (debugEnabled) {
				try {
					MboCancelEvent mboCancel = (MboCancelEvent)event;
					mboBook.cancel(mboCancel.orderId);
				}
				catch (Exception e) {
					throw new ProcessingException(e);
				}
			}
			break;
		}
	}

}
