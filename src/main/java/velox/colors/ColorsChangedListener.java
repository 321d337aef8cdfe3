package velox.colors;

/**
 * Told when the user changes the colours, so it can repaint with the new ones.
 */
public interface ColorsChangedListener {

    void onColorsChanged();
}
