/*
 * Describes a horizontal span of pixels by start and length, plus a separate offset, and converts
 * absolute X to start-relative or offset-relative values. The span includes its start and excludes
 * start plus length: start 100 with length 50 covers 100 through 149.
 */
package velox.bookmap;

public abstract class PixelRange {

    public abstract int getStart();

    public abstract int getLength();

    public abstract int getOffset();

    public int toOffsetRelative(int absoluteX) {
        return absoluteX - getOffset();
    }

    public boolean containsPixel(int x) {
        return x >= getStart() && x < getStart() + getLength();
    }

    public int toLocal(int absoluteX) {
        return absoluteX - getStart();
    }

}
