package velox.bookmap;

/**
 * A user message the trader accepts and does nothing with.
 */
public class IgnoredMessage {
}
