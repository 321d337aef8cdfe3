package velox.bookmap;

/**
 * A provider that plays a recorded feed: the main panel gives it rewind controls fed by its time
 * tracker.
 */
public interface ReplayProvider extends RewindPanel.FeedGenerationSource {

    TimeTracker getCacheSettings();
}
