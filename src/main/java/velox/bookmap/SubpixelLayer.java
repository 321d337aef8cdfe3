/*
 * Positioned layer that also accepts a fractional x offset.
 */
package velox.bookmap;

public interface SubpixelLayer extends PositionedLayer {

	public abstract void setSubpixelXOffset(float f);

}
