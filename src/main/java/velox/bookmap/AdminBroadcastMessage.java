package velox.bookmap;

/**
 * A user message the replay provider passes on to all its admin listeners.
 */
public interface AdminBroadcastMessage {
}
