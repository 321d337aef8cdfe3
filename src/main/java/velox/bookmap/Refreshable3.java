package velox.bookmap;

public interface Refreshable3 {
	/**
	 * Single abstract method, so it can be implemented by a lambda.
	 */
	void refresh();
}
