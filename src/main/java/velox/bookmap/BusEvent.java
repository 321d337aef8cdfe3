/*
 * Marker interface for any object that can be published on the event bus.
 */
package velox.bookmap;

public interface BusEvent {}
