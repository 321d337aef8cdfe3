/*
 * Lists the four states a feed can report, from not loaded to OK.
 */
package velox.bookmap;

public enum FeedStatus {
	NOT_LOADED,
	OUTDATED,
	UNAVAILABLE_FOR_INSTRUMENT,
	OK;
}
