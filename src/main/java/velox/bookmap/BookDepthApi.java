/*
 * Positioned layer contract that receives bid and ask row counts together with a colour passed as
 * an int.
 */
package velox.bookmap;

public interface BookDepthApi extends PositionedLayer {

	public abstract void setBookDepth(int bidRows, int askRows, int LColor);

}
