/*
 * Callback interface that receives one value of type T per call to handle.
 */
package velox.bookmap;

public interface EventHandler<T> {

	void handle(T data);

}
