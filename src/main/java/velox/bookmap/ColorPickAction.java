/*
 * Opens a modal color chooser for the intrinsic price line, preset to the current line color.
 * Confirming runs ColorConfirmAction, and cancel has no listener of its own.
 */
package velox.bookmap;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;

class ColorPickAction extends AbstractAction {
    final IntrinsicPricePanel panel;

    ColorPickAction(IntrinsicPricePanel intrinsicPricePanel) {
        super();
        this.panel = intrinsicPricePanel;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        this.panel.colorChooser.setColor(this.panel.getLineColor());
        JColorChooser.createDialog(this.panel, "Intrinsic line color", true, this.panel.colorChooser, new ColorConfirmAction(this), null).setVisible(true);
    }
}
