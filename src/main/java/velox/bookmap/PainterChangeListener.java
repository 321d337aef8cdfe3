/*
 * No-argument callback that ObservedPainter runs when its watched last value or colour changes.
 */
package velox.bookmap;

public interface PainterChangeListener {

    public void onChanged();
}
