/*
 * Supplies the events-list selector and the size used for its toolbar button.
 */
package velox.bookmap;

public interface EventsListHost extends DimensionProvider {

    IntervalSelector getEventsList();
}
