/*
 * Extends PositionedLayer with a position setter and a minimum height.
 */
package velox.bookmap;

public interface PositionedWidget extends PositionedLayer {
	void setPosition(int x, int y);
	
	void setMinHeight(int height);
}
