/*
 * An on/off selection state together with a size.
 */
package velox.bookmap;

public interface Selectable extends DimensionProvider {

    void setSelected(boolean enabled);
    boolean isSelected();
}
