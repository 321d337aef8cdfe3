/*
 * Handle returned when subscribing. Calling unsubscribe removes that handler registration.
 */
package velox.bookmap;

public interface EventSubscription {
	void unsubscribe();
}
