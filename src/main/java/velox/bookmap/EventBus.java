package velox.bookmap;

public interface EventBus {

	void publish(BusEvent event);

	/**
	 * The returned Subscription2 is the handle for later removing this handler.
	 */
	Subscription2 subscribe(EventHandler<? extends BusEvent> handler, boolean strongReference);

}
