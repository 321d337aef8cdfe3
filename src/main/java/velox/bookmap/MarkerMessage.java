package velox.bookmap;

/**
 * A user message that carries settings for the layers that receive it rather than market data.
 */
public interface MarkerMessage {
}
