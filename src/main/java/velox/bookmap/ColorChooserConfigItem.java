/*
 * Colour setting whose adjust action opens a modal Swing colour chooser that applies each pick
 * live and puts the old colour back if cancelled.
 */
package velox.bookmap;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;

class ColorChooserConfigItem extends ColorsConfigItem {

	private final boolean swatchesAllowed;

	public ColorChooserConfigItem(String text, Color defaultColor, IndicatorColorInterface cii,
			ColorsChangedListener changeListener, boolean swatchesAllowed) {
		super(text, defaultColor, cii, changeListener);
		this.swatchesAllowed = swatchesAllowed;
	}

	@Override
	protected void onAdjust() {
		// The colour in use when the dialog opens is kept, so the cancel handler can put it back
		// after live picks.
		JColorChooser jColorChooser = new JColorChooser(colorCurrent);
		Color currentColor = colorCurrent;
		JDialog chooserDialog = JColorChooser.createDialog(this, "Choose " + text + " color", true,
				jColorChooser, null, e -> {
					setColor(currentColor, true);
				});
		// Each change in the chooser is applied at once; OK has no handler, so the last live pick
		// simply stays in place.
		jColorChooser.getSelectionModel().addChangeListener(e -> setColor(jColorChooser.getColor(), true));

		if (!swatchesAllowed) {
			// Remove the swatches tab from the chooser
			for (AbstractColorChooserPanel p : jColorChooser.getChooserPanels()) {
				// Tabs are matched by their shown name, so only a panel whose display name is
				// exactly "Swatches" is removed.
				if ("Swatches".equals(p.getDisplayName())) {
					jColorChooser.removeChooserPanel(p);
				}
			}
		}

		// The dialog is modal, so this call blocks until it closes; dispose then frees it.
		chooserDialog.setVisible(true);
		chooserDialog.dispose();
	}
}
