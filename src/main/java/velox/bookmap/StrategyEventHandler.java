package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import velox.api.layer1.Layer1ApiProvider;

/**
 * Turns strategy commands and messages into events on the sink, each stamped with the provider's
 * current time. finish adds one closing marker event.
 */
public class StrategyEventHandler implements SourceListener {

	public StrategyEventHandler(Layer1ApiProvider provider, EventSource sink) {
		super();
		this.provider = provider;
		this.sink = sink;
	}

	private EventSource sink;

	private Layer1ApiProvider provider;

	@Override
	public void onCommand(String commandName, byte[] data) {
		// Commands that the filter marks as ignored publish nothing.
		if (CommandFilter.isIgnored(commandName)) {
			return;
		}
		switch (commandName) {
		case "OrderQueuePositionUpdate": {
			// The payload holds a string id followed by an int queue position, read in that order
			// into a named int event.
			try (SerializedInputStream inputStream = new SerializedInputStream(new ByteArrayInputStream(data))) {
				String id = inputStream.readString();
				int queuePosition = inputStream.readInt();
				sink.publish(new NamedIntEvent(provider.getCurrentTime(), id,
						queuePosition));
			} catch (IOException e) {
				throw new RuntimeException("This should not happen", e);
			}
			break;
		}
		default:
			sink.publish(EventFactory.createEvent(provider.getCurrentTime(),
					commandName, data));
		}

	}

	private boolean finished = false;
	public void finish() {
		// The flag makes repeated calls publish only one marker.
		if (sink != null && !finished) {
			finished = true;
			sink.publish(new MarkerEvent(provider.getCurrentTime()));
		}
	}
	@Override
	public void onMessage(String message) {
		sink.publish(new TextEvent(provider.getCurrentTime(), message));
	}

}
