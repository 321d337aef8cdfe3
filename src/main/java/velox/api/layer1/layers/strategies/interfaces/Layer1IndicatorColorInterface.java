package velox.api.layer1.layers.strategies.interfaces;

import java.awt.Color;

import velox.colors.ColorsChangedListener;

/**
 * Colors of an indicator's lines, kept per instrument alias and line name.
 */
public interface Layer1IndicatorColorInterface {
    void setColor(String alias, String name, Color color);

    Color getColor(String alias, String name);

    void addColorChangeListener(ColorsChangedListener listener);
}
