package velox.bookmap;

public interface EventBus {

	void publish(BusEvent event);

	/**
	 * The returned EventSubscription is the handle for later removing this handler.
	 */
	EventSubscription subscribe(EventHandler<? extends BusEvent> handler, boolean strongReference);

}
