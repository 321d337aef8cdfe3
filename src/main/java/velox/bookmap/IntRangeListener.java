/*
 * Callback receiving a lower and an upper int bound through separate methods.
 */
package velox.bookmap;

public interface IntRangeListener {

	void onLower(int lower);
	
	void onUpper(int upper);
	
	
}
