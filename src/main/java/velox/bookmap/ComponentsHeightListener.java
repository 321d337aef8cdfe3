/*
 * Single no-argument callback, onComponentsHeightChanged, for implementers to react to.
 */
package velox.bookmap;

public interface ComponentsHeightListener {
    public void onComponentsHeightChanged();
}
