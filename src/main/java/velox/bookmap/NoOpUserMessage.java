package velox.bookmap;

/**
 * A user message that asks nothing; providers answer it with null.
 */
public class NoOpUserMessage {
}
