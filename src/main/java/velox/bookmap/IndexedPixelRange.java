/*
 * Adds abstract lookups of a long value and a pixel score by local X to a pixel range.
 */
package velox.bookmap;

public abstract class IndexedPixelRange extends PixelRange {
    public abstract long getValue(int localX);
    public abstract int getPixelScore(int localX);

}
