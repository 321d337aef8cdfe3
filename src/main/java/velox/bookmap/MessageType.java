package velox.bookmap;

/**
 * Lists message types; the only one is an error.
 */
public enum MessageType {
	ERROR
}
