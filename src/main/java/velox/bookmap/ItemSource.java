/*
 * Looks up the shape at a time and price; flip state settable.
 */
package velox.bookmap;

public interface ItemSource {

	TimePriceShape getItemAt(long time, double price);

	default RectangleShape getValueAt(long time, double price) {
		// Assumes getItemAt finds a shape; a null result makes this throw.
		return getItemAt(time, price).getBounds();
	}

	void setFlipped(boolean flipped);
}
