/*
 * Keeps a toolbar toggle and a menu check box in step with a host's selected flag. Each one's
 * action writes the host and mirrors its state to the other, and both start from the host's value.
 */
package velox.bookmap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

import velox.common.Utils;
import velox.bookmap.AppConfig.SkinManager;

public class TooltipToggle
{
    private final Selectable host;
    private JToggleButton toggle;
    private JCheckBoxMenuItem menuItem;

    public TooltipToggle(Selectable host)
    {
        this.host = host;

        toggle = Utils.createToggleButtonNoName(SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode()
                        ? "resources/icons/newBookmapLAF/toolsbar/tooltip.png"
                        : "resources/icons/tooltip-alt-120.png",
                null, "Show data tooltip", "tooltip", host.getDimension(), null);
        // menuItem is assigned below, but the lambda reads the field only on a click, after
        // construction.
        toggle.addActionListener(e -> {
            host.setSelected(toggle.isSelected());
            menuItem.setSelected(toggle.isSelected());
        });
        menuItem = new JCheckBoxMenuItem("Show data tooltip");
        menuItem.addActionListener(e -> {
            host.setSelected(menuItem.isSelected());
            // Setting the state in code fires no action event, so the two listeners do not call
            // each other.
            toggle.setSelected(menuItem.isSelected());
        });

        boolean selected = host.isSelected();
        toggle.setSelected(selected);
        menuItem.setSelected(selected);
    }

    public JToggleButton getToggle()
    {
        return toggle;
    }

    public JCheckBoxMenuItem getMenuItem()
    {
        return menuItem;
    }
}
