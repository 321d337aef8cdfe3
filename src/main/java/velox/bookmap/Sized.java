package velox.bookmap;

/**
 * Anything that reports its length as an int.
 */
public interface Sized {
	int getLength();
}
