/*
 * Toggle button delegate that registers buttons for diagnostics and recolors the label of selected
 * buttons tagged with the STUDY placement. Those buttons get their text and icon drawn in an
 * accent color; all others paint as plain Synth toggle buttons.
 */
package velox.gui.laf.newbookmap.uicomponents;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthToggleButtonUI;

import velox.bookmap.BookmapUiDefaults;
import velox.gui.laf.newbookmap.enums.Placement;

public class NewBookmapToggleBtnUi extends SynthToggleButtonUI implements StatisticGatherer{
    public static ComponentUI createUI(JComponent c) {
	StatisticGatherer.gather(c);
	return new NewBookmapToggleBtnUi();
    }
    
    protected void paint(SynthContext context, Graphics g)
    {
	AbstractButton btn = (AbstractButton)context.getComponent();
	ButtonModel model = btn.getModel();
	Placement place = (Placement)btn.getClientProperty(Placement.class);
	
	// The placement comes from a client property keyed by the Placement class; an untagged or
	// unselected button falls through to the default painting.
	if (place != null && place.equals(Placement.STUDY) && model.isSelected())
	{
	    AbstractButton button = (AbstractButton)context.getComponent();
	    // Hover or press picks the azure accent, otherwise the pale one.
	    if (model.isRollover() || model.isPressed())
		g.setColor(BookmapUiDefaults.azureAccent);
	    else
		g.setColor(BookmapUiDefaults.paleAccent);
	    g.setFont(UIManager.getFont("ToggleButton.font"));
	    // paintText draws with the color and font just set on g, so those calls must come first;
	    // the trailing 0 means no text shift.
	    context.getStyle().getGraphicsUtils(context).paintText(context, g, 
	          button.getText(), getIcon(button), 
	          button.getHorizontalAlignment(), button.getVerticalAlignment(), 
	          button.getHorizontalTextPosition(), button.getVerticalTextPosition(), 
	          button.getIconTextGap(), button.getDisplayedMnemonicIndex(), 0);
	}
	else
	{
	    super.paint(context, g);
	}
    }
    
}
