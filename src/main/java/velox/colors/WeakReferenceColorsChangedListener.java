package velox.colors;

import java.lang.ref.WeakReference;

/**
 * Forwards colour changes to a listener it holds only weakly, so registering it does not keep the
 * listener (and the window behind it) alive. Once the listener is collected, changes are dropped.
 */
public class WeakReferenceColorsChangedListener implements ColorsChangedListener {

    private final WeakReference<ColorsChangedListener> listener;

    public WeakReferenceColorsChangedListener(ColorsChangedListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onColorsChanged() {
        ColorsChangedListener target = listener.get();
        if (target != null) {
            target.onColorsChanged();
        }
    }
}
