package velox.bookmap;

import java.io.IOException;

@FunctionalInterface
/**
 * Interface for server calls.
 */
interface ServerCall<T> {
	/**
	 * May throw IOException, so every caller has to handle network failure.
	 */
	T get() throws IOException;
}
