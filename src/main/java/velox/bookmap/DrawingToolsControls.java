/*
 * Exposes the host's DrawingInputHandler as a toolbar toggle button and as a menu, and both are
 * filled by the handler's buildContextMenu. A click on the button opens a new popup just below it.
 * The button's selection is then set back to the handler's drawing state, so it shows drawing mode
 * rather than its own toggle.
 */
package velox.bookmap;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import velox.common.Utils;

public class DrawingToolsControls {

    private final DrawingToolsHost drawingToolsHost;
    private final DrawingInputHandler drawingTools;
    private JToggleButton drawingButton;

    public DrawingToolsControls(DrawingToolsHost drawingToolsHost) {
        this.drawingToolsHost = drawingToolsHost;
        this.drawingTools = drawingToolsHost.getDrawingTools();

        this.drawingButton = Utils.createToggleButtonNoName("resources/icons/newBookmapLAF/toolsbar/drawing.png",
                null, "Drawing tools", "Drawing tools".toLowerCase(), drawingToolsHost.getDimension(), null);

        this.drawingTools.setModeButton(drawingButton);

        this.drawingButton.addActionListener(e -> {
            JPopupMenu contextMenu = new JPopupMenu();
            contextMenu.setLightWeightPopupEnabled(false);
            drawingTools.buildContextMenu(contextMenu, null, null);

            // Anchored at the button's lower-left corner.
            contextMenu.show(drawingButton, 0, drawingButton.getHeight());

            // The click has already toggled the button; this sets it back to match isDrawing.
            drawingButton.setSelected(drawingTools.isDrawing());
        });
    }

    public JToggleButton getDrawingButton() {
        return drawingButton;
    }

    /**
     * Each call builds a new menu from the same handler, passing null for both extra arguments as
     * the button does.
     */
    public JMenu createDrawingMenu() {
        JMenu drawingMenu = new JMenu("Drawing tools");
        drawingTools.buildContextMenu(drawingMenu, null, null);

        return drawingMenu;
    }
}
