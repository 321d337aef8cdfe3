/*
 * Creates a zoom-by-drag toolbar toggle, hands it to the host's range selection tool and forwards
 * the state after each click to that tool.
 */
package velox.bookmap;

import javax.swing.JToggleButton;

import velox.common.Utils;

public class ZoomByDragToggle
{
    private final RangeSelectionTool zoomController;
    private JToggleButton toggle;

    public ZoomByDragToggle(RangeSelectionHost host)
    {
        zoomController = host.getRangeSelection();
        toggle = Utils.createToggleButtonNoName("resources/icons/newBookmapLAF/toolsbar/zoom-by-drag.png", null,
                "Zoom by drag", "Zoom by drag".toLowerCase(), host.getDimension(), null);
        zoomController.setToggleButton(toggle);
        toggle.addActionListener(e -> {
            // Only clicks reach the tool, because state set in code fires no action event.
            zoomController.setSelected(toggle.isSelected());
        });
    }

    public JToggleButton getToggle()
    {
        return toggle;
    }
}
