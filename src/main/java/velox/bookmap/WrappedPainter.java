/*
 * A PixelScorable that also exposes the PixelScorable it wraps through getInner.
 */
package velox.bookmap;

public interface WrappedPainter extends PixelScorable {
    public PixelScorable getInner();
}
