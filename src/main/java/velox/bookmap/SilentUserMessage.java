package velox.bookmap;

/**
 * User messages the trader accepts and does nothing with.
 */
public interface SilentUserMessage {
}
