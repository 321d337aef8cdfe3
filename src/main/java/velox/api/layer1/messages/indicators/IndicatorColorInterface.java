package velox.api.layer1.messages.indicators;

import java.awt.Color;

import velox.colors.ColorsChangedListener;

/**
 * Named colors that can be read and changed.
 */
public interface IndicatorColorInterface {
    void set(String name, Color color);

    Color getOrDefault(String name, Color defaultColor);

    void addColorChangeListener(ColorsChangedListener listener);
}
