package velox.bookmap;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ColorConfirmAction extends AbstractAction {
    final ColorPickAction owner;

    ColorConfirmAction(ColorPickAction colorPickAction) {
        super();
        this.owner = colorPickAction;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // Stores the chosen color globally and updates the button, then refreshes without calling
        // relayoutAndUpdate.
        Color color = this.owner.panel.colorChooser.getColor();
        ColorManager.getInstance().setColor("Intrinsic market price", color);
        this.owner.panel.colorButton.setBackground(color);
        this.owner.panel.refresh(false);
    }
}
